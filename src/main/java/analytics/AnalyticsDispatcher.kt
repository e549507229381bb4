package analytics

import android.os.SystemClock
import source.PeriodKey
import util.EventSink
import util.ListenerSet

/** Told of the player's events, for analytics. */
interface AnalyticsListener {
    fun onTextEvent(eventTime: Long, text: String, tag: Int)
    fun onErrorEvent(eventTime: Long, error: Exception, tag: Int)
    fun onSessionEvent(eventTime: Long, slot: Int, periodKey: PeriodKey?, state: Int)
}

/** Sends the player's events to the analytics listeners. */
class AnalyticsDispatcher {
    val listeners = ListenerSet()

    /**
     * Elapsed realtime keeps counting through deep sleep and never jumps with wall-clock changes,
     * so event times stay comparable.
     */
    fun currentEventTime() = SystemClock.elapsedRealtime()

    fun dispatch(eventTime: Long, eventId: Int, event: EventSink) {
        listeners.sendEvent(eventId, event)
    }

    fun notifyEvent(slot: Int, periodKey: PeriodKey?, state: Int) {
        // The time is read once, before sending, so every listener gets the same value.
        val eventTime = currentEventTime()
        // Flag -1 sends the event without adding a flag to any listener.
        listeners.sendEvent(-1) { (it as AnalyticsListener).onSessionEvent(eventTime, slot, periodKey, state) }
    }
}

/** An event that carries a text, such as a decoder's name. */
class TextEvent(val eventTime: Long, val text: String, val tag: Int) : EventSink {
    /**
     * Every listener in the set must be an AnalyticsListener, or this cast throws
     * ClassCastException.
     */
    override fun deliver(listener: Any?) {
        (listener as AnalyticsListener).onTextEvent(eventTime, text, tag)
    }
}

/** An event that carries an error. */
class ErrorEvent(val eventTime: Long, val error: Exception, val tag: Int) : EventSink {
    override fun deliver(listener: Any?) {
        (listener as AnalyticsListener).onErrorEvent(eventTime, error, tag)
    }
}
