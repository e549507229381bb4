/*
 * Drives DispatchTask against player-side targets and checks what each message kind does: 8 state
 * updates, 9 player messages, 11 DRM formats, 14 seek indexes, and 10, 15, 16 and 17 through an
 * EventRouter over PlayerCallbacks. One Recorder listens on both the analytics dispatcher and the
 * PlayerCore, so most checks compare its event strings.
 */
package app.tasks

import analytics.AnalyticsDispatcher
import analytics.AnalyticsListener
import androidx.appcompat.widget.EventRouter
import drm.DrmEventContext
import drm.SessionManager
import drm.SessionReference
import extract.UnseekableIndex
import media.FrameSize
import media.MediaTimeline
import media.TrackFormat
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import player.*
import source.PeriodKey
import source.StreamPeriod
import util.ListenerHolder

/** Records the analytics and player events it is told of. */
class Recorder : AnalyticsListener, PlayerListener {
    /**
     * Each callback appends one space-separated line, so tests compare exact strings in arrival
     * order.
     */
    val events = ArrayList<String>()

    override fun onTextEvent(eventTime: Long, text: String, tag: Int) { events.add("text $eventTime $text $tag") }
    override fun onErrorEvent(eventTime: Long, error: Exception, tag: Int) { events.add("error $eventTime ${error.message} $tag") }
    override fun onSessionEvent(eventTime: Long, slot: Int, periodKey: PeriodKey?, state: Int) {
        events.add("session $eventTime $slot $periodKey $state")
    }
    override fun onFrameSizeChanged(size: FrameSize) { events.add("size $size") }
    override fun onPositionDiscontinuity(reason: Int, positionMs: Long) { events.add("discontinuity $reason $positionMs") }
}

@RunWith(RobolectricTestRunner::class)
class PlayerJobsTest {
    private val recorder = Recorder()
    private val analytics = AnalyticsDispatcher().apply { listeners.holders.add(ListenerHolder(recorder)) }
    /**
     * Starts on period p1; the two SourceHolders line up with the two parts of the
     * CompositeTimeline in the state-update test.
     */
    private val core = PlayerCore(analytics, PlayerState(MediaTimeline(), PeriodKey("p1", -1), 0, 0)).apply {
        listeners.holders.add(ListenerHolder(recorder))
        holders.addAll(listOf(SourceHolder(MediaTimeline()), SourceHolder(MediaTimeline())))
    }

    @Test
    fun stateUpdateAppliesOnceAllHaveArrived() {
        val parts = arrayOf(MediaTimeline(mapOf("p2" to 5000L)), MediaTimeline(mapOf("p3" to 0L)))
        val state = PlayerState(CompositeTimeline(parts), PeriodKey("p2", -1), 250, 0)
        // With two updates pending, the first StateUpdate is held and only the second applies the
        // state, yet the recorded discontinuity keeps reason 4 from the first; 5250 equals the
        // 5000 mapped to p2 plus the state's position 250.
        core.pendingUpdates = 2
        postAndRun(DispatchTask(core, 8, StateUpdate(state, 1, true, 4)))
        assertNotSame(state, core.currentState)
        postAndRun(DispatchTask(core, 8, StateUpdate(state, 1, false, 0)))
        assertSame(state, core.currentState)
        // Applying the state also gives each holder its part of the composite timeline, in order.
        assertEquals(parts.toList(), core.holders.map { it.timeline })
        assertEquals(listOf("discontinuity 4 5250"), recorder.events)
        // One holder against two timeline parts makes the update fail; run() is called directly so
        // the IllegalStateException reaches assertThrows, not the looper.
        core.holders.removeAt(1)
        core.pendingUpdates = 1
        assertThrows(IllegalStateException::class.java) { DispatchTask(core, 8, StateUpdate(state, 1, false, 0)).run() }
    }

    @Test
    fun messageReachesTargetAndIsProcessed() {
        val message = PlayerMessage({ type, content -> recorder.events.add("$type $content") }, 3, "content")
        postAndRun(DispatchTask(PlaybackLoop(), 9, message))
        assertEquals(listOf("3 content"), recorder.events)
        assertTrue(message.processed && message.delivered)
    }

    @Test
    fun failedMessageIsProcessedLoggedAndRethrown() {
        val failure = PlaybackFailure("renderer failed")
        val message = PlayerMessage({ _, _ -> throw failure }, 3, null)
        // The failure comes back as the cause of a RuntimeException, yet the message is still
        // marked processed and the failure is logged at ERROR.
        assertSame(failure, assertThrows(RuntimeException::class.java) { DispatchTask(PlaybackLoop(), 9, message).run() }.cause)
        assertTrue(message.processed)
        assertSame(failure, ShadowLog.getLogs().single { it.type == android.util.Log.ERROR }.throwable)
    }

    /**
     * Expects exactly one recorded event, with TIME in the expected text replaced by the
     * dispatcher's currentEventTime().
     */
    private fun assertRendered(kind: Int, payload: Any, event: String) {
        postAndRun(DispatchTask(EventRouter(PlayerCallbacks(core)), kind, payload))
        assertEquals(listOf(event.replace("TIME", "${analytics.currentEventTime()}")), recorder.events)
    }

    @Test
    fun decoderNameReachesAnalytics() = assertRendered(10, "video.decoder", "text TIME video.decoder 0")

    /**
     * Audio decoder names carry tag 1, video ones from kind 10 tag 0.
     */
    @Test
    fun audioDecoderNameReachesAnalytics() = assertRendered(17, "audio.decoder", "text TIME audio.decoder 1")

    @Test
    fun rendererErrorReachesAnalytics() = assertRendered(15, Exception("sink"), "error TIME sink 0")

    @Test
    fun frameSizeReachesPlayerListeners() = assertRendered(16, FrameSize(1280, 720), "size FrameSize(width=1280, height=720)")

    @Test
    fun drmSessionIsAcquiredOnlyForLiveReference() {
        // live is the unreleased reference on the manager set to refCount 1; the test expects it
        // to get a session with the format and context and to be that manager's only reference,
        // while released gets no session.
        val manager = SessionManager(null).apply { refCount = 1 }
        val context = DrmEventContext(0, null)
        val format = TrackFormat("video/avc")
        val live = SessionReference(manager, context)
        val released = SessionReference(manager, context).apply { this.released = true }
        for (reference in listOf(live, released, SessionReference(SessionManager(null), context))) {
            postAndRun(DispatchTask(reference, 11, format))
        }
        assertSame(format, live.session!!.format)
        assertSame(context, live.session!!.eventContext)
        assertEquals(setOf(live), manager.references)
        assertNull(released.session)
    }

    @Test
    fun seekIndexPreparesThenRefreshes() {
        val period = StreamPeriod { durationUs, isSeekable, unbounded -> recorder.events.add("$durationUs $isSeekable $unbounded") }
        val seekIndex = UnseekableIndex(9000)
        postAndRun(DispatchTask(period, 14, seekIndex))
        assertSame(seekIndex, period.seekIndex)
        assertTrue(period.prepared)
        // Posting the same index again still leaves one event, so the listener fires only on the
        // first, preparing pass: duration 9000, not seekable, not unbounded.
        postAndRun(DispatchTask(period, 14, seekIndex))
        assertEquals(listOf("9000 false false"), recorder.events)
    }

    @Test
    fun seekIndexRules() {
        val withHeaders = StreamPeriod { _, _, _ -> }.apply { metadataHeaders = "ID3"; lengthKnown = true }
        val unknown = StreamPeriod { _, _, _ -> }
        // The two periods differ only in metadataHeaders and lengthKnown: withHeaders gets a
        // replacement index, unbounded false and dataKind 1, while unknown ends unbounded with
        // dataKind 7.
        val seekIndex = UnseekableIndex(-9223372036854775807L)
        DispatchTask(withHeaders, 14, seekIndex).run()
        DispatchTask(unknown, 14, seekIndex).run()
        assertNotSame(seekIndex, withHeaders.seekIndex)
        assertEquals(listOf(false, 1, true, 7), listOf(withHeaders.unbounded, withHeaders.dataKind, unknown.unbounded, unknown.dataKind))
    }
}
