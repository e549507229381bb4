package app.tasks

import analytics.AnalyticsDispatcher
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
import encoders.ImageEncoder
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
import media.MediaTimeline
import media.TrackFormat
import monitor.StateListener
import player.CompositeTimeline
import player.PlaybackFailure
import player.PlaybackLoop
import player.PlayerCallbacks
import player.PlayerCore
import player.PlayerMessage
import player.PlayerState
import player.SourceHolder
import player.StateUpdate
import playlist.PlaylistSource
import playlist.Segment
import playlist.SegmentTask
import profile.AsyncHandlers
import profile.DeferredInstallTask
import render.RenderEventListener
import replies.NoOpReply
import sessions.SessionRequest
import sessions.SessionSlot
import sessions.SessionState
import source.StreamPeriod
import strictmode.PolicyViolation
import support.SequentialExecutor
import support.ValueHolder
import tracking.PlaylistBundle
import tracking.PlaylistTracker
import util.Logs
import util.StateMonitor
import webview.ScriptChannel
import window.LayoutCallbackWrapper

/** Runnable that performs one of several deferred actions, selected by [kind]. */
class DispatchTask(val target: Any?, val kind: Int, val payload: Any?) : Runnable {
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        // This value is the Long.MIN_VALUE + 1 sentinel, meaning no time set; it is the default
        // unless branch 8 computes one.
        var retryTimeoutMs = -9223372036854775807L
        // These locals are used only by branches 8, 14 and 23; other kinds leave them alone.
        var retryScheduled = true
        var errorOverride = 0
        when (kind) {
            0 -> {
                val owner = target as HostActivity
                val fragment = payload as BackDispatcher
                val initTask = DispatcherObserver(owner, fragment)
                owner.lifecycle.addObserver(initTask)
                return
            }
            1 -> {
                val handler = target as SequentialExecutor
                val callback = payload as Runnable
                try { callback.run() } finally { handler.scheduleNext() }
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
                Log.e("FragmentStrictMode", "Policy violation with PENALTY_DEATH in $tag", violation)
                // Rethrowing after logging makes the violation fatal on the thread that runs this
                // task.
                throw violation
            }
            7 -> {
                val helper = target as StateMonitor
                val listener = payload as StateListener
                val errorCode: Int
                // The state is read under the lock, but the listener is called outside it, so it
                // must not assume the state is unchanged.
                synchronized(helper.lock) { errorCode = helper.state }
                listener.onStateChanged(errorCode)
                return
            }
            8 -> {
                val engine = target as PlayerCore
                val updateInfo = payload as StateUpdate
                // Updates are counted down; the state is applied only when every pending update
                // has arrived, so intermediate states are never published.
                engine.pendingUpdates -= updateInfo.count
                val hasMoreUpdates = engine.pendingUpdates != 0
                if (updateInfo.hasReason) { engine.pendingReason = updateInfo.reason; engine.hasPendingReason = true }
                if (!hasMoreUpdates) {
                    val timeline = (updateInfo.state as PlayerState).timeline
                    // When the timeline goes from non-empty to empty, the masked index and
                    // position reset to -1 and 0.
                    if (!engine.currentState.timeline.isEmpty() && timeline.isEmpty()) { engine.maskedIndex = -1; engine.maskedPositionMs = 0L }
                    if (!timeline.isEmpty()) {
                        val collection1 = Arrays.asList(*(timeline as CompositeTimeline).parts)
                        // Each source holder takes the matching child timeline by position, so the
                        // child count must equal the holder count or checkState throws.
                        Checks.checkState(collection1.size == engine.holders.size)
                        for (index in collection1.indices) (engine.holders.get(index) as SourceHolder).timeline = collection1[index] as MediaTimeline
                    }
                    if (engine.hasPendingReason) {
                        // A discontinuity counts only if the period or start time changed;
                        // otherwise the position stays at the sentinel.
                        retryScheduled = (updateInfo.state as PlayerState).periodKey != engine.currentState.periodKey ||
                            (updateInfo.state as PlayerState).startTime != engine.currentState.lastTime
                        if (!retryScheduled) { retryTimeoutMs = -9223372036854775807L }
                        else if (!timeline.isEmpty() && !(updateInfo.state as PlayerState).periodKey.isNested()) {
                            val newState = (updateInfo.state as PlayerState)
                            timeline.fillPeriod(newState.periodKey.uid, engine.period)
                            // For a non-nested period the position becomes window-relative: period
                            // offset plus start time, for example 1000 + 250 gives 1250.
                            retryTimeoutMs = engine.period.offset + newState.startTime
                        } else retryTimeoutMs = (updateInfo.state as PlayerState).startTime
                    } else { retryTimeoutMs = -9223372036854775807L; retryScheduled = false }
                    // The reason flag is cleared before updateState, so a re-entrant update does
                    // not reuse it.
                    engine.hasPendingReason = false
                    engine.updateState(updateInfo.state as PlayerState, 1, retryScheduled, engine.pendingReason, retryTimeoutMs, -1, false)
                }
                return
            }
            9 -> {
                val engine = target as PlaybackLoop
                val timelineChange = payload as PlayerMessage
                try {
                    // The empty synchronized block still acquires and releases the message monitor
                    // before the handler runs.
                    synchronized(timelineChange) {}
                    try {
                        timelineChange.target.handleMessage(timelineChange.type, timelineChange.content)
                    } finally {
                        // The message is marked processed even when handling throws, so waiters on
                        // it are released.
                        timelineChange.markProcessed(true)
                    }
                    return
                } catch (violation: PlaybackFailure) {
                    Logs.error("ExoPlayerImplInternal", "Unexpected error delivering message on external thread.", violation)
                    // The checked playback failure is wrapped so it propagates out of the
                    // Runnable.
                    throw RuntimeException(violation)
                }
            }
            10 -> {
                val router = target as androidx.appcompat.widget.EventRouter
                val decoderName = payload as String
                val host = router.listener as PlayerCallbacks
                val analytics = host.core.analytics as AnalyticsDispatcher
                val eventTime = analytics.currentEventTime()
                // Event id 1012 carries the decoder name, tagged 0.
                analytics.dispatch(eventTime, 1012, TextEvent(eventTime, decoderName, 0)); return
            }
            11 -> {
                val service = target as SessionReference
                val provisionedContent = payload as TrackFormat
                val drmManager = service.manager
                // A session is acquired only while the manager still holds references and this
                // reference is unreleased, so a late task after release does nothing.
                if (drmManager.refCount != 0 && !service.released) {
                    service.session = drmManager.acquireSession(drmManager.playbackLooper, service.eventContext, provisionedContent, false)
                    drmManager.references.add(service)
                }
                return
            }
            12 -> {
                val section = target as SegmentTask
                val clip = payload as Segment
                val host: ValueHolder = section.owner
                (((host.value as PlaylistSource).tracker as PlaylistTracker).bundles[clip.uri] as PlaylistBundle).load(true); return
            }
            13 -> {
                val bundle = target as PlaylistBundle
                val uri = payload as Uri
                // The pending flag is cleared before loading so a new load can be scheduled while
                // this one runs.
                bundle.loadPending = false
                bundle.loadPlaylist(uri); return
            }
            14 -> {
                val timeProgress = target as StreamPeriod
                val metadata = payload as SeekIndex
                // When metadata headers exist, the extracted index is replaced by an unseekable
                // one with unknown duration.
                timeProgress.seekIndex = if (timeProgress.metadataHeaders == null) metadata else UnseekableIndex(-9223372036854775807L)
                timeProgress.durationUs = metadata.durationUs()
                // The source is unbounded only if its length is unknown and the duration is the
                // sentinel; that switches the data kind from 1 to 7.
                if (!timeProgress.lengthKnown && metadata.durationUs() == -9223372036854775807L) {
                    errorOverride = 1
                }
                timeProgress.unbounded = errorOverride != 0
                timeProgress.dataKind = if (errorOverride == 0) 1 else 7
                // A prepared source reports the refresh to its listener; otherwise preparation is
                // attempted.
                if (timeProgress.prepared) { timeProgress.sourceListener.onSourceRefreshed(timeProgress.durationUs, metadata.isSeekable(), timeProgress.unbounded) }
                else timeProgress.maybePrepare()
                return
            }
            15 -> {
                val router = target as androidx.appcompat.widget.EventRouter
                val audioException = payload as Exception
                val host = router.listener as RenderEventListener
                val analytics = (host as PlayerCallbacks).core.analytics as AnalyticsDispatcher
                val eventTime = analytics.currentEventTime()
                analytics.dispatch(eventTime, 1030, ErrorEvent(eventTime, audioException, 0)); return
            }
            16 -> {
                val router = target as androidx.appcompat.widget.EventRouter
                val triggerInfo = payload as FrameSize
                val host = router.listener as RenderEventListener
                val wrapper = (host as PlayerCallbacks).core
                wrapper.listeners.sendEvent(25, ListenerEvent(9, triggerInfo)); return
            }
            17 -> {
                val router = target as androidx.appcompat.widget.EventRouter
                val audioId = payload as String
                val host = router.listener as RenderEventListener
                val analytics = (host as PlayerCallbacks).core.analytics as AnalyticsDispatcher
                val eventTime = analytics.currentEventTime()
                analytics.dispatch(eventTime, 1019, TextEvent(eventTime, audioId, 1)); return
            }
            18 -> {
                val companion = target as ProfileInstallerInitializer
                val context = payload as Context
                // API 28+ uses an async handler on the main looper; older versions use a plain
                // one.
                val handler: Handler = if (Build.VERSION.SDK_INT >= 28) AsyncHandlers.create(Looper.getMainLooper())
                else Handler(Looper.getMainLooper())
                // max(1000, 1) is always 1000, so the delay falls between 5000 and 5999 ms.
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
                val dataList = exporter.call.arguments as List<*>
                val originalBitmap = dataList[0] as ByteArray
                val desiredWidth = dataList[1] as Int
                val desiredHeight = dataList[2] as Int
                val saverIndex = dataList[3] as Int
                val fileName = dataList[4] as Int
                val shouldExport = dataList[5] as Boolean
                val formatIndex = dataList[6] as Int
                val showMetadata = dataList[7] as Boolean
                val quality = dataList[8] as Int
                // Rotation read from the image's EXIF data; 0 when not requested or unreadable
                val rotation = if (shouldExport) {
                    try {
                        ExifData(ByteArrayInputStream(originalBitmap)).rotationDegrees()
                    } catch (error: Exception) { 0 }
                } else 0
                val targetHeight: Int
                val targetWidth: Int
                // Width and height are passed swapped unless rotation is 90 or 270, so the
                // encoder's parameter order decides the final orientation.
                if (rotation != 90 && rotation != 270) { targetHeight = desiredWidth; targetWidth = desiredHeight }
                else { targetHeight = desiredHeight; targetWidth = desiredWidth }
                val formatter = Formats.handlers.get(formatIndex) as ImageEncoder?
                if (formatter == null) { TypefaceHandler.log("No support format."); exporter.reply(null) }
                else {
                    // The rotation is added to the value from argument 4 before encoding.
                    val watermarkOffset = fileName + rotation
                    val stream = ByteArrayOutputStream()
                    try {
                        formatter.encode(
                            requestContext, originalBitmap, stream,
                            targetHeight, targetWidth, saverIndex, watermarkOffset, showMetadata, quality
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
                val controller = target as SessionSlot
                val upcomingClip = payload as SessionRequest
                // The request's start hook runs before it becomes active, and onChanged runs
                // after.
                upcomingClip.onStart.run()
                controller.active = upcomingClip
                controller.onChanged.run()
                return
            }
            23 -> {
                val coordinator = target as SlotRegistry
                val clip = payload as SessionSlot
                synchronized(coordinator) {
                    // A copy of the active slots taken before this slot is added, so each existing
                    // slot is refreshed after the new one.
                    val existingClips = HashSet(coordinator.activeSlots as Set<SessionSlot>)
                    (coordinator.pendingSlots as MutableSet<SessionSlot>).remove(clip)
                    (coordinator.activeSlots as MutableSet<SessionSlot>).add(clip)
                    retryScheduled = clip.active?.handle?.let { (it.value as SessionState).isActive() } ?: false
                    // A slot whose session is not active loses its key mapping, so later lookups
                    // by that key miss it.
                    if (!retryScheduled && clip.active?.key() != null) { (coordinator.slotsByKey as MutableMap<Any?, Any?>).remove(clip.active?.key()) }
                    coordinator.refresh(clip)
                    for (c in existingClips) coordinator.refresh(c)
                }
                return
            }
            else -> {
                val processor = target as ScriptChannel
                val jsMessage = payload as String
                val requestId = NoOpReply(22)
                val messageTask = processor.api
                val clipId = messageTask.instances.identifierFor(processor)
                    ?: throw IllegalStateException("Could not find identifier for JavaScriptChannel.")
                messageTask.postMessage(clipId.toLong(), jsMessage, requestId); return
            }
        }
    }
}
