package drm

import android.os.Looper
import media.TrackFormat
import source.PeriodKey

/** Told of a DRM session's events. */
fun interface DrmEventListener {
    /**
     * periodKey is null when the event belongs to no period.
     */
    fun onSessionEvent(slot: Int, periodKey: PeriodKey?, state: Int)
}

/** Where a DRM session's events belong. */
class DrmEventContext(val slot: Int, val periodKey: PeriodKey?)

/** A DRM session for a track format. */
class DrmSession(val format: TrackFormat, val eventContext: DrmEventContext?)

/** Hands out DRM sessions while it holds references. */
class SessionManager(val playbackLooper: Looper?) {
    var refCount = 0
    val references = HashSet<SessionReference>()

    /**
     * Each call returns a new session for format and eventContext.
     */
    fun acquireSession(looper: Looper?, eventContext: DrmEventContext?, format: TrackFormat, placeholder: Boolean) =
        DrmSession(format, eventContext)
}

/** A claim on a session of [manager]. */
class SessionReference(val manager: SessionManager, val eventContext: DrmEventContext?) {
    var released = false
    var session: DrmSession? = null
}
