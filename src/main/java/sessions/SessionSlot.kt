package sessions

import support.ValueHolder

/** Whether a session is active. */
class SessionState(private val active: Boolean) {
    fun isActive() = active
}

/** A request to start a session; [handle] holds its SessionState. */
class SessionRequest(val onStart: Runnable, val handle: ValueHolder?, private val key: Any?) {
    fun key() = key
}

/** A slot that holds the active session request. */
class SessionSlot(val onChanged: Runnable) {
    /**
     * Null while no session is active; it is still null when the request's onStart runs.
     */
    var active: SessionRequest? = null
}
