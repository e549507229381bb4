package monitor

/** Told the state of a monitor. */
fun interface StateListener {
    /**
     * Receives a StateMonitor's state as it is; the test passes 4 through.
     */
    fun onStateChanged(state: Int)
}
