package extract

/** Maps stream positions for seeking. */
interface SeekIndex {
    fun durationUs(): Long
    fun isSeekable(): Boolean
}

/** A seek index that cannot seek. */
class UnseekableIndex(private val durationUs: Long) : SeekIndex {
    override fun durationUs() = durationUs
    /**
     * It reports a duration but never allows seeking.
     */
    override fun isSeekable() = false
}
