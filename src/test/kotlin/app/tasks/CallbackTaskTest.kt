/*
 * Tests CallbackTask, built from a target, a number, a payload and a kind, and defines postAndRun
 * for these tests and for AppJobsTest. Each test gets a fresh registry in which request code 1
 * maps to the launched key pick, whose callback records into events.
 */
package app.tasks

import analytics.AnalyticsDispatcher
import android.content.Intent
import android.content.IntentSender.SendIntentException
import android.os.Handler
import android.os.Looper
import android.util.Pair
import androidx.appcompat.widget.EventRouter
import drm.DrmEventContext
import drm.DrmEventListener
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import outcomes.ResultEnvelope
import player.PlayerComponents
import profile.DiagnosticsCallback
import profile.ForwardingCallback
import results.CallbackEntry
import source.PeriodKey
import util.ListenerHolder
import util.ListenerSet

/** Posts [task] to the main looper, as the app does, and runs the looper. */
fun postAndRun(task: Runnable) {
    Handler(Looper.getMainLooper()).post(task)
    // Idling runs the posted task and whatever it posts for now, so callers can check results
    // right after; delayed tasks stay queued.
    shadowOf(Looper.getMainLooper()).idle()
}

@RunWith(RobolectricTestRunner::class)
class CallbackTaskTest {
    private val events = ArrayList<Any?>()
    private val registry = HostResultRegistry().apply {
        keyByRequestCode[1] = "pick"
        callbacksByKey["pick"] = CallbackEntry { events.add(it) }
        launchedKeys.add("pick")
    }

    @Test
    fun resultReachesLaunchedCallbackOnceElseIsParked() {
        registry.keyByRequestCode[2] = "gone"
        registry.callbacksByKey["gone"] = CallbackEntry(null)
        registry.pendingBundles["gone"] = "bundle"
        // Code 1 reaches pick's callback only once, so again is dropped. Code 2 maps to gone,
        // whose callback is null, so late is parked in pendingResults and gone's bundle is
        // cleared. Code 9 has no key and is ignored.
        for ((code, value) in listOf(1 to "first", 1 to "again", 2 to "late", 9 to "stray")) {
            postAndRun(CallbackTask(registry, code, ResultEnvelope(value), 0))
        }
        assertEquals(listOf("first"), events)
        assertEquals(mapOf("gone" to "late"), registry.pendingResults)
        assertTrue(registry.pendingBundles.isEmpty())
    }

    @Test
    fun sendFailureReachesCallbackAsIntent() {
        val failure = SendIntentException("no sender")
        // Kind 1 turns the send failure into result code 0 with an intent-sender request intent
        // that carries the exception as an extra.
        postAndRun(CallbackTask(registry, 1, failure, 1))
        val result = events.single() as Pair<*, *>
        val intent = result.second as Intent
        assertEquals(0, result.first)
        assertEquals("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST", intent.action)
        assertSame(failure, intent.getSerializableExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", failure.javaClass))
    }

    @Test
    fun eventReachesUnreleasedListenersWithFlag() {
        val live = ListenerHolder("live")
        val released = ListenerHolder("released").apply { this.released = true }
        val listeners = ListenerSet().apply { holders.addAll(listOf(live, released)) }
        // Flag 7 is recorded on the live holder and marks it for a flush, while -1 is delivered
        // but not recorded; the released holder receives neither.
        listeners.sendEvent(7) { events.add(it) }
        listeners.sendEvent(-1) { events.add(it) }
        assertEquals(listOf("live", "live"), events)
        assertEquals(setOf(7), live.flags)
        assertTrue(live.pendingFlush && !released.pendingFlush)
    }

    @Test
    fun sessionEventReachesAnalytics() {
        val analytics = AnalyticsDispatcher()
        val recorder = Recorder().also { analytics.listeners.holders.add(ListenerHolder(it)) }
        val key = PeriodKey("p1", -1)
        // Kind 3 routes slot 2, the key and state 3 to the analytics session event. The expected
        // time is read afterwards, so the clock must not move during postAndRun.
        postAndRun(CallbackTask(EventRouter(PlayerComponents(analytics)), 3, Pair(2, key), 3))
        assertEquals(listOf("session ${analytics.currentEventTime()} 2 $key 3"), recorder.events)
    }

    @Test
    fun drmEventReachesListener() {
        // Kind 4 calls the listener with the context's slot 1, its null key, and the number 5 as
        // the state.
        postAndRun(CallbackTask(DrmEventContext(1, null), 5, DrmEventListener { slot, key, state -> events.add("$slot $key $state") }, 4))
        assertEquals(listOf("1 null 5"), events)
    }

    @Test
    fun diagnosticReachesDelegate() {
        // Kind 5 forwards the number and the data to the delegate; kind 6 below calls the callback
        // itself.
        postAndRun(CallbackTask(ForwardingCallback { code, data -> events.add("$code $data") }, 3, "forwarded", 5))
        assertEquals(listOf("3 forwarded"), events)
    }

    @Test
    fun diagnosticReachesCallback() {
        postAndRun(CallbackTask(DiagnosticsCallback { code, data -> events.add("$code $data") }, 4, "direct", 6))
        assertEquals(listOf("4 direct"), events)
    }
}
