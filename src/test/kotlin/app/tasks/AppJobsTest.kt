/*
 * Tests DispatchTask under Robolectric, one kind per test, where each task is built from a target,
 * a kind number and a payload. Most tests post the task to the main looper through postAndRun and
 * then check what reached events, which JUnit makes fresh for each test. A few run the task
 * directly so they can catch what it throws.
 */
package app.tasks

import android.content.Context
import android.content.ContextWrapper
import android.graphics.Typeface
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import androidx.profileinstaller.ProfileInstallerInitializer
import channel.ResultSink
import coordination.SlotRegistry
import effects.DefaultEffectsController
import effects.EffectOperation
import fonts.TypefaceHandler
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import layout.LayoutInfo
import monitor.StateListener
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import playlist.*
import sessions.*
import strictmode.PolicyViolation
import support.SequentialExecutor
import support.ValueHolder
import tracking.PlaylistBundle
import tracking.PlaylistTracker
import util.StateMonitor
import webview.*
import window.LayoutCallbackWrapper

@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
    private val events = ArrayList<Any?>()

    @Test
    fun backDispatcherIsHandedOnInEitherOrder() {
        val early = BackDispatcher()
        val late = BackDispatcher()
        val controller = Robolectric.buildActivity(HostActivity::class.java)
        // This runs before the activity is created, yet early must still get the dispatcher once
        // create() runs, while late covers a task that runs afterwards.
        postAndRun(DispatchTask(controller.get(), 0, early))
        val activity = controller.create().get()
        postAndRun(DispatchTask(activity, 0, late))
        assertSame(activity.onBackInvokedDispatcher, early.invoker)
        assertSame(activity.onBackInvokedDispatcher, late.invoker)
    }

    @Test
    fun sequentialExecutorHandsOnOneAtATimeEvenAfterFailure() {
        val handedOn = ArrayList<Runnable>()
        val executor = SequentialExecutor { handedOn.add(it) }
        // The first command throws, and the executor must not stall on it.
        executor.execute { throw IllegalStateException() }
        executor.execute { events.add("second") }
        // Only the first wrapped command is handed on while it is still outstanding.
        assertEquals(1, handedOn.size)
        assertThrows(IllegalStateException::class.java) { handedOn[0].run() }
        // The failed run still handed on the second command, which now runs.
        handedOn[1].run()
        assertEquals(listOf("second"), events)
    }

    @Test
    fun typefaceReachesHandler() {
        // Kind 2 passes the typeface payload to the handler's onTypeface.
        postAndRun(DispatchTask(object : TypefaceHandler() {
            override fun onTypeface(typeface: Typeface) { events.add(typeface) }
        }, 2, Typeface.MONOSPACE))
        assertEquals(listOf(Typeface.MONOSPACE), events)
    }

    @Test
    fun effectsAreKeptInOrder() {
        val controller = DefaultEffectsController()
        val operations = listOf(object : EffectOperation {}, object : EffectOperation {})
        // Kind 3 applies each operation to the controller, and posting them one by one must keep
        // their order.
        for (operation in operations) postAndRun(DispatchTask(controller, 3, operation))
        assertEquals(operations, controller.operations)
    }

    @Test
    fun policyViolationIsLoggedAndThrown() {
        val violation = PolicyViolation("disk read")
        // Kind 6 is run directly because it rethrows: the same violation instance must come out
        // after being logged once under FragmentStrictMode, and a plain string serves as the
        // target.
        assertSame(violation, assertThrows(PolicyViolation::class.java) { DispatchTask("MainFragment", 6, violation).run() })
        assertSame(violation, ShadowLog.getLogsForTag("FragmentStrictMode").single().throwable)
    }

    @Test
    fun stateReachesListener() {
        // Kind 7 reads the monitor's state, 4 here, and reports it to the listener.
        postAndRun(DispatchTask(StateMonitor().apply { state = 4 }, 7, StateListener { events.add(it) }))
        assertEquals(listOf(4), events)
    }

    @Test
    fun segmentLoadsItsPlaylistAndDeferredLoadWaitsForLooper() {
        val file = File.createTempFile("playlist", ".m3u8").apply { writeText("first") }
        val uri = Uri.fromFile(file)
        val bundle = PlaylistBundle(uri)
        val tracker = PlaylistTracker().apply { bundles[uri] = bundle }
        // Kind 12 must reach the bundle for the segment's uri through the held source and its
        // tracker, then load it so that it reads first from the file.
        postAndRun(DispatchTask(SegmentTask(ValueHolder(PlaylistSource(tracker))), 12, Segment(uri)))
        assertEquals("first", bundle.playlist)
        file.writeText("second")
        // A deferred load only sets loadPending and posts kind 13 to this thread's looper, so the
        // text stays first until that looper runs.
        bundle.load(false)
        assertTrue(bundle.loadPending && bundle.playlist == "first")
        shadowOf(Looper.getMainLooper()).idle()
        // Running kind 13 must clear loadPending and read the rewritten file.
        assertFalse(bundle.loadPending)
        assertEquals("second", bundle.playlist)
    }

    @Test
    fun profileWriteIsDeferredToBackground() {
        val started = CountDownLatch(1)
        // This counts down only when it is called off the main thread, which shows the profile
        // work moved to the background.
        val context = object : ContextWrapper(RuntimeEnvironment.getApplication()) {
            override fun getApplicationContext(): Context {
                if (Looper.myLooper() != Looper.getMainLooper()) started.countDown()
                return super.getApplicationContext()
            }
        }
        val posted = SystemClock.uptimeMillis()
        postAndRun(DispatchTask(ProfileInstallerInitializer(), 18, context))
        // Kind 18 must schedule its next main-looper step between 5000 and 5999 ms after posting,
        // rather than run it at once.
        assertTrue(shadowOf(Looper.getMainLooper()).nextScheduledTaskTime.toMillis() - posted in 5000..5999)
        // Advancing the clock by 6000 ms runs that step, which must move the work to another
        // thread, so the test waits on the latch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000))
        assertTrue(started.await(10, TimeUnit.SECONDS))
    }

    @Test
    fun layoutReachesConsumer() {
        val info = LayoutInfo(listOf("fold"))
        // Kind 19 passes the layout info to the wrapper's consumer.
        postAndRun(DispatchTask(LayoutCallbackWrapper { events.add(it) }, 19, info))
        assertEquals(listOf(info), events)
    }

    @Test
    fun payloadReachesSinkAndNullSinkIsPassedOver() {
        postAndRun(DispatchTask(ResultSink { events.add(it) }, 21, "reply"))
        // With a null sink, kind 21 delivers nothing and must not throw.
        postAndRun(DispatchTask(null, 21, "lost"))
        assertEquals(listOf("reply"), events)
    }

    @Test
    fun sessionStartsBeforeSlotChanges() {
        // This is lateinit because the request's callback reads slot, which is built after the
        // request.
        lateinit var slot: SessionSlot
        val request = SessionRequest({ events.add(slot.active) }, null, "key")
        slot = SessionSlot { events.add(slot.active) }
        // Kind 22 must run onStart before it sets the slot's active request and calls onChanged,
        // so events reads null first and then the request.
        postAndRun(DispatchTask(slot, 22, request))
        assertEquals(listOf(null, request), events)
    }

    @Test
    fun pendingSlotBecomesActiveAndInactiveSessionLosesItsKey() {
        val existing = SessionSlot { events.add("existing") }
        val slot = SessionSlot { events.add("new") }.apply { active = SessionRequest({}, ValueHolder(SessionState(false)), "key") }
        val registry = SlotRegistry().apply { activeSlots.add(existing); pendingSlots.add(slot); slotsByKey["key"] = slot }
        // Kind 23 must move the slot from pending to active, drop its key because its session is
        // inactive, and refresh the new slot before the existing one.
        postAndRun(DispatchTask(registry, 23, slot))
        assertEquals(setOf(existing, slot), registry.activeSlots)
        assertTrue(registry.pendingSlots.isEmpty() && registry.slotsByKey.isEmpty())
        assertEquals(listOf("new", "existing"), events)
    }

    @Test
    fun channelMessageReachesMessengerWithIdentifier() {
        val instances = InstanceRegistry()
        val api = ChannelApi(instances, ResultSink { events.add(it) })
        val channel = ScriptChannel(api).also { instances.identifiers[it] = 7L }
        // Kind 24 posts the message together with the identifier the registry holds for this
        // channel, which is 7 here.
        postAndRun(DispatchTask(channel, 24, "hello"))
        assertEquals(listOf(listOf(7L, "hello")), events)
        // A channel with no identifier throws at once, so this task is run directly instead of
        // posted.
        val error = assertThrows(IllegalStateException::class.java) { DispatchTask(ScriptChannel(api), 24, "lost").run() }
        assertEquals("Could not find identifier for JavaScriptChannel.", error.message)
    }
}
