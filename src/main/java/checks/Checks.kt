/*
 * Throws an IllegalStateException with no message whenever the given condition is false.
 */
package checks

/** Precondition checks. */
object Checks {
    fun checkState(condition: Boolean) {
        if (!condition) throw IllegalStateException()
    }
}
