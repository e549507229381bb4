/*
 * Executes one deferred action picked by kind, casting target and payload to the types that kind
 * expects. The branches cover unrelated areas: lifecycle wiring, a sequential executor, player
 * state and message delivery, analytics events, DRM session acquisition, playlist loading, media
 * period setup, profile install scheduling, image compression, session slot bookkeeping and script
 * channel messages. Every branch ends by returning or throwing, so nothing runs after the when. No
 * state is shared between kinds beyond what each target object holds.
 */
package app.tasks

import analytics.ErrorEvent
import analytics.TextEvent
import android.content.Context
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.profileinstaller.ProfileInstallerInitializer
import channel.ResultSink
import checks.Checks
import config.DebugConfig
import coordination.SlotRegistry
import drm.SessionReference
import effects.DefaultEffectsController
import effects.EffectOperation
import effects.EffectsController
import events.ListenerEvent
import exif.ExifData
import extract.SeekIndex
import extract.UnseekableIndex
import fonts.TypefaceHandler
import formats.Formats
import imaging.CompressTask
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Arrays
import java.util.HashSet
import java.util.Random
import layout.LayoutInfo
import media.FrameSize
import media.TrackFormat
import monitor.StateListener
import player.CompositeTimeline
import player.PlaybackFailure
import player.PlaybackLoop
import player.PlayerCallbacks
import player.PlayerCore
import player.PlayerMessage
import player.StateUpdate
import playlist.PlaylistSource
import playlist.Segment
import playlist.SegmentTask
import profile.AsyncHandlers
import profile.DeferredInstallTask
import replies.NoOpReply
import sessions.SessionRequest
import sessions.SessionSlot
import sessions.SessionState
import source.StreamPeriod
import strictmode.PolicyViolation
import support.SequentialExecutor
import support.ValueHolder
import tracking.PlaylistBundle
import util.Logs
import util.StateMonitor
import webview.ScriptChannel
import window.LayoutCallbackWrapper

/** Runnable that performs one of several deferred actions, selected by [kind]. */
class DispatchTask(val target: Any?, val kind: Int, val payload: Any?) : Runnable {
    override fun run() {
        var discontinuityPositionMs = -9223372036854775807L
        // These locals are used only by branches 8 and 14; other kinds leave them alone.
        var positionDiscontinuity = true
        var unboundedFlag = 0
        when (kind) {
            0 -> {
                val owner = target as HostActivity
                val dispatcher = payload as BackDispatcher
                // The observer captures both the owner and the dispatcher, so the dispatcher
                // follows the owner's lifecycle from here on.
                val observer = DispatcherObserver(owner, dispatcher)
                owner.lifecycle.addObserver(observer)
                return
            }
            1 -> {
                val executor = target as SequentialExecutor
                val callback = payload as Runnable
                // The finally block makes scheduleNext run even when the callback throws, so the
                // executor keeps draining its queue; the exception still propagates afterward.
                try { callback.run() } finally { executor.scheduleNext() }
                return
            }
            2 -> { val fontProcessor = target as TypefaceHandler; fontProcessor.onTypeface(payload as Typeface); return }
            3 -> {
                val store: EffectsController = target as DefaultEffectsController
                val op = payload as EffectOperation
                store.apply(op)
                return
            }
            6 -> {
                val tag = target as String?
                val violation = payload as PolicyViolation
                // Logs the violation and then rethrows it, which crashes whichever thread runs
                // this task.
                Log.e("FragmentStrictMode", "Policy violation with PENALTY_DEATH in $tag", violation)
                throw violation
            }
            7 -> {
                val monitor = target as StateMonitor
                val listener = payload as StateListener
                val state: Int
                // The state is read under the monitor's lock, but the listener is called outside
                // it, so listener code never runs while holding the lock.
                synchronized(monitor.lock) { state = monitor.state }
                listener.onStateChanged(state)
                return
            }
            8 -> {
                val engine = target as PlayerCore
                val updateInfo = payload as StateUpdate
                // Updates are counted down, and the state is applied only once the count reaches
                // zero. For example, with three pending updates and a count of 2, one update is
                // still outstanding and nothing is published yet.
                engine.pendingUpdates -= updateInfo.count
                val hasMoreUpdates = engine.pendingUpdates != 0
                // A reason from any partial update is latched in hasPendingReason, so it survives
                // until the final update publishes it.
                if (updateInfo.hasReason) { engine.pendingReason = updateInfo.reason; engine.hasPendingReason = true }
                if (!hasMoreUpdates) {
                    val timeline = updateInfo.state.timeline
                    // When the timeline changes from non-empty to empty, the masked index and
                    // position are reset to -1 and 0.
                    if (!engine.currentState.timeline.isEmpty() && timeline.isEmpty()) { engine.maskedIndex = -1; engine.maskedPositionMs = 0L }
                    if (!timeline.isEmpty()) {
                        val childTimelines = Arrays.asList(*(timeline as CompositeTimeline).parts)
                        // The composite timeline must have exactly one part per holder; checkState
                        // throws otherwise, before any holder is changed.
                        Checks.checkState(childTimelines.size == engine.holders.size)
                        for (index in childTimelines.indices) engine.holders[index].timeline = childTimelines[index]
                    }
                    if (engine.hasPendingReason) {
                        // A discontinuity is reported when the period key changed or when the new
                        // start time differs from the current state's last time.
                        positionDiscontinuity = updateInfo.state.periodKey != engine.currentState.periodKey ||
                            updateInfo.state.startTime != engine.currentState.lastTime
                        if (!positionDiscontinuity) { discontinuityPositionMs = -9223372036854775807L }
                        else if (!timeline.isEmpty() && !updateInfo.state.periodKey.isNested()) {
                            timeline.fillPeriod(updateInfo.state.periodKey.uid, engine.period)
                            discontinuityPositionMs = engine.period.offset + updateInfo.state.startTime
                        } else discontinuityPositionMs = updateInfo.state.startTime
                    } else { discontinuityPositionMs = -9223372036854775807L; positionDiscontinuity = false }
                    // The latch is cleared before updateState runs, so the next batch of updates
                    // starts without a reason.
                    engine.hasPendingReason = false
                    engine.updateState(updateInfo.state, 1, positionDiscontinuity, engine.pendingReason, discontinuityPositionMs, -1, false)
                }
                return
            }
            9 -> {
                val engine = target as PlaybackLoop
                val message = payload as PlayerMessage
                try {
                    synchronized(message) {}
                    try {
                        message.target.handleMessage(message.type, message.content)
                    } finally {
                        // The message is marked processed in the finally block, so it is marked
                        // even when the handler throws.
                        message.markProcessed(true)
                    }
                    return
                } catch (failure: PlaybackFailure) {
                    // A PlaybackFailure is logged and rethrown wrapped in a RuntimeException.
                    Logs.error("ExoPlayerImplInternal", "Unexpected error delivering message on external thread.", failure)
                    throw RuntimeException(failure)
                }
            }
            10 -> {
                val router = target as androidx.appcompat.widget.EventRouter
                val decoderName = payload as String
                val host = router.listener as PlayerCallbacks
                val analytics = host.core.analytics
                val eventTime = analytics.currentEventTime()
                // Kinds 10, 15 and 17 use the same pattern: take the current event time once, then
                // use it both as the dispatch time and inside the event.
                analytics.dispatch(eventTime, 1012, TextEvent(eventTime, decoderName, 0)); return
            }
            11 -> {
                val reference = target as SessionReference
                val format = payload as TrackFormat
                val drmManager = reference.manager
                // A session is acquired only while the manager still has references and this
                // reference has not been released; otherwise the task does nothing.
                if (drmManager.refCount != 0 && !reference.released) {
                    reference.session = drmManager.acquireSession(drmManager.playbackLooper, reference.eventContext, format, false)
                    drmManager.references.add(reference)
                }
                return
            }
            12 -> {
                val segmentTask = target as SegmentTask
                val segment = payload as Segment
                val host: ValueHolder = segmentTask.owner
                ((host.value as PlaylistSource).tracker.bundles[segment.uri] as PlaylistBundle).load(true); return
            }
            13 -> {
                val bundle = target as PlaylistBundle
                val uri = payload as Uri
                // loadPending is cleared before loading, so a later request can schedule another
                // load.
                bundle.loadPending = false
                bundle.loadPlaylist(uri); return
            }
            14 -> {
                val period = target as StreamPeriod
                val seekIndex = payload as SeekIndex
                // When metadata headers are present, the supplied index is replaced by an
                // unseekable one, but the duration is still taken from the supplied index.
                period.seekIndex = if (period.metadataHeaders == null) seekIndex else UnseekableIndex(-9223372036854775807L)
                period.durationUs = seekIndex.durationUs()
                // The period counts as unbounded only when its length is unknown and the index
                // reports that exact duration value. That case selects dataKind 7 instead of 1.
                if (!period.lengthKnown && seekIndex.durationUs() == -9223372036854775807L) {
                    unboundedFlag = 1
                }
                period.unbounded = unboundedFlag != 0
                period.dataKind = if (unboundedFlag == 0) 1 else 7
                // A prepared period reports the refreshed duration and seekability to its
                // listener; an unprepared one tries to finish preparing instead.
                if (period.prepared) { period.sourceListener.onSourceRefreshed(period.durationUs, seekIndex.isSeekable(), period.unbounded) }
                else period.maybePrepare()
                return
            }
            15 -> {
                val router = target as androidx.appcompat.widget.EventRouter
                val audioException = payload as Exception
                val host = router.listener as PlayerCallbacks
                val analytics = host.core.analytics
                val eventTime = analytics.currentEventTime()
                analytics.dispatch(eventTime, 1030, ErrorEvent(eventTime, audioException, 0)); return
            }
            16 -> {
                val router = target as androidx.appcompat.widget.EventRouter
                val frameSize = payload as FrameSize
                val host = router.listener as PlayerCallbacks
                val core = host.core
                core.listeners.sendEvent(25, ListenerEvent(9, frameSize)); return
            }
            17 -> {
                val router = target as androidx.appcompat.widget.EventRouter
                val audioId = payload as String
                val host = router.listener as PlayerCallbacks
                val analytics = host.core.analytics
                val eventTime = analytics.currentEventTime()
                analytics.dispatch(eventTime, 1019, TextEvent(eventTime, audioId, 1)); return
            }
            18 -> {
                val initializer = target as ProfileInstallerInitializer
                val context = payload as Context
                // On API 28 and later the main-looper handler comes from AsyncHandlers.create; on
                // older versions a plain Handler is used.
                val handler: Handler = if (Build.VERSION.SDK_INT >= 28) AsyncHandlers.create(Looper.getMainLooper())
                else Handler(Looper.getMainLooper())
                // nextInt(1000) yields 0 to 999, so the install task is delayed between 5000 and
                // 5999 ms.
                val random = Random().nextInt(Math.max(1000, 1))
                handler.postDelayed(DeferredInstallTask(context, 0), (random + 5000).toLong()); return
            }
            19 -> {
                val decorator = target as LayoutCallbackWrapper
                val windowInfo = payload as LayoutInfo
                decorator.consumer.accept(windowInfo); return
            }
            20 -> {
                val exporter = target as CompressTask
                val requestContext = payload as Context
                // The arguments list is positional: bytes, width, height, quality, rotation,
                // orientation flag, format index, EXIF flag and sample size. Reordering it breaks
                // every cast below.
                val arguments = exporter.call.arguments as List<*>
                val imageBytes = arguments[0] as ByteArray
                val desiredWidth = arguments[1] as Int
                val desiredHeight = arguments[2] as Int
                val quality = arguments[3] as Int
                val requestedRotation = arguments[4] as Int
                val correctOrientation = arguments[5] as Boolean
                val formatIndex = arguments[6] as Int
                val keepExif = arguments[7] as Boolean
                val sampleSize = arguments[8] as Int
                // Rotation read from the image's EXIF data; 0 when not requested or unreadable
                val exifRotation = if (correctOrientation) {
                    try {
                        // Any failure while parsing EXIF data falls back to a rotation of 0
                        // instead of failing the request.
                        ExifData(ByteArrayInputStream(imageBytes)).rotationDegrees()
                    } catch (error: Exception) { 0 }
                } else 0
                val targetWidth: Int
                val targetHeight: Int
                // Width and height trade places when the EXIF rotation is 90 or 270.
                if (exifRotation != 90 && exifRotation != 270) { targetWidth = desiredWidth; targetHeight = desiredHeight }
                else { targetWidth = desiredHeight; targetHeight = desiredWidth }
                val formatter = Formats.handlers.get(formatIndex)
                // An unknown format index replies with null and encodes nothing.
                if (formatter == null) { TypefaceHandler.log("No support format."); exporter.reply(null) }
                else {
                    // The EXIF rotation is added to the requested one. For example, a request of
                    // 800x600 with rotation 0 and an EXIF rotation of 90 encodes at 600x800 with
                    // rotation 90.
                    val rotation = requestedRotation + exifRotation
                    val stream = ByteArrayOutputStream()
                    try {
                        formatter.encode(
                            requestContext, imageBytes, stream,
                            targetWidth, targetHeight, quality, rotation, keepExif, sampleSize
                        )
                        exporter.reply(stream.toByteArray())
                    } catch (writeError: Exception) {
                        if (DebugConfig.enabled) writeError.printStackTrace()
                        exporter.reply(null)
                    } finally {
                        stream.close()
                    }
                }
                return
            }
            21 -> {
                val callback = target as ResultSink?
                if (callback != null) {
                    callback.deliver(payload)
                }
                return
            }
            22 -> {
                val slot = target as SessionSlot
                val request = payload as SessionRequest
                // The order matters: onStart runs first, then the request becomes active, then
                // onChanged fires, so change listeners already see the new active request.
                request.onStart.run()
                slot.active = request
                slot.onChanged.run()
                return
            }
            23 -> {
                val registry = target as SlotRegistry
                val slot = payload as SessionSlot
                synchronized(registry) {
                    // The previously active slots are copied before this slot is added, so the
                    // loop below refreshes only those slots; all of this runs under the registry's
                    // lock.
                    val existingSlots = HashSet(registry.activeSlots)
                    registry.pendingSlots.remove(slot)
                    registry.activeSlots.add(slot)
                    val sessionActive = slot.active?.handle?.let { (it.value as SessionState).isActive() } ?: false
                    // A slot whose session is not active loses its entry in slotsByKey, looked up
                    // by its request key.
                    if (!sessionActive && slot.active?.key() != null) { registry.slotsByKey.remove(slot.active?.key()) }
                    registry.refresh(slot)
                    for (existing in existingSlots) registry.refresh(existing)
                }
                return
            }
            else -> {
                val processor = target as ScriptChannel
                val jsMessage = payload as String
                val reply = NoOpReply(22)
                val api = processor.api
                // A channel with no registered identifier throws IllegalStateException, and no
                // message is posted.
                val identifier = api.instances.identifierFor(processor)
                    ?: throw IllegalStateException("Could not find identifier for JavaScriptChannel.")
                api.postMessage(identifier, jsMessage, reply); return
            }
        }
    }
}
