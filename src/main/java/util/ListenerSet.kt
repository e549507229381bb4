package util

import app.tasks.CallbackTask
import java.util.concurrent.CopyOnWriteArraySet

/** Delivers one event to one listener. */
fun interface EventSink {
    fun deliver(listener: Any?)
}

/** A listener with the flags of the events sent to it. */
class ListenerHolder(val listener: Any?) {
    var released = false
    val flags = HashSet<Int>()
    var pendingFlush = false
}

/** The listeners that events are sent to. */
class ListenerSet {
    val holders = CopyOnWriteArraySet<ListenerHolder>()

    /**
     * Flag -1 adds no flag; released listeners are skipped and not marked for flush.
     */
    fun sendEvent(flag: Int, event: EventSink) {
        CallbackTask(holders, flag, event, 2).run()
    }
}
