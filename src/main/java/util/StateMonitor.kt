package util

/** A state read under [lock]. */
class StateMonitor {
    val lock = Any()
    /**
     * Access state only while holding lock, since the field itself is not volatile.
     */
    var state = 0
}
