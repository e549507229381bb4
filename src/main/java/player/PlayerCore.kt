package player

import analytics.AnalyticsDispatcher
import media.FrameSize
import media.MediaTimeline
import media.Period
import source.PeriodKey
import util.ListenerSet

/** The player's parts that other components reach. */
class PlayerComponents(val analytics: AnalyticsDispatcher)

/** A timeline made of the timelines of several sources. */
class CompositeTimeline(val parts: Array<MediaTimeline>) : MediaTimeline() {
    /**
     * Empty only when every part is empty, so a composite with no parts counts as empty.
     */
    override fun isEmpty() = parts.all { it.isEmpty() }

    /**
     * Uses the first part that holds the uid; first throws NoSuchElementException when no part
     * does.
     */
    override fun fillPeriod(uid: Any, period: Period) = parts.first { uid in it.offsets }.fillPeriod(uid, period)
}

/** What the player shows: its timeline, period and times. */
class PlayerState(val timeline: MediaTimeline, val periodKey: PeriodKey, val startTime: Long, val lastTime: Long)

/** A new state from the playback thread, counting [count] pending updates. */
class StateUpdate(val state: PlayerState, val count: Int, val hasReason: Boolean, val reason: Int)

/** A media source with its timeline. */
class SourceHolder(var timeline: MediaTimeline)

/** Told of the player's changes. */
interface PlayerListener {
    fun onFrameSizeChanged(size: FrameSize)
    fun onPositionDiscontinuity(reason: Int, positionMs: Long)
}

/** The player's state as the application thread sees it. */
class PlayerCore(val analytics: AnalyticsDispatcher, var currentState: PlayerState) {
    val listeners = ListenerSet()
    val holders = ArrayList<SourceHolder>()
    val period = Period()
    var pendingUpdates = 0
    var pendingReason = 0
    var hasPendingReason = false
    var maskedIndex = -1
    var maskedPositionMs = 0L

    fun updateState(
        state: PlayerState, operation: Int, positionDiscontinuity: Boolean, reason: Int, positionMs: Long,
        transitionReason: Int, repeat: Boolean
    ) {
        // The state is replaced before listeners hear of a discontinuity, so they can read the new
        // currentState.
        currentState = state
        if (positionDiscontinuity) {
            // Flag -1 adds no event flag to the listeners.
            listeners.sendEvent(-1) { (it as PlayerListener).onPositionDiscontinuity(reason, positionMs) }
        }
    }
}

/** A failure while playing. */
class PlaybackFailure(message: String) : Exception(message)

/** The loop that sends player messages. */
class PlaybackLoop

/** A message for [target], processed on the playback thread. */
class PlayerMessage(val target: Target, val type: Int, val content: Any?) {
    var processed = false
    var delivered = false

    /**
     * Synchronized because notifyAll needs this object's monitor; threads waiting on the message
     * wake once processed is set.
     */
    @Synchronized
    fun markProcessed(delivered: Boolean) {
        // Both fields change under the lock, so a waiter that sees processed also sees delivered.
        this.delivered = delivered
        processed = true
        (this as Object).notifyAll()
    }

    /** Handles a player message. */
    fun interface Target {
        fun handleMessage(type: Int, content: Any?)
    }
}

/** Takes a renderer's events to the player. */
class PlayerCallbacks(val core: PlayerCore)
