package source

/** Identifies a period by [uid], and its parent by index, -1 when it has none. */
data class PeriodKey(val uid: Any, val parentIndex: Int) {
    /**
     * -1 means no parent; any other index counts as nested.
     */
    fun isNested() = parentIndex != -1
}
