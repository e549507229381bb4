/*
 * Registers request code 1 under key "pick" with a printing callback and marks that key launched,
 * then posts a CallbackTask to the main handler and passes a DispatchTask to a SequentialExecutor
 * whose runner posts to the same handler.
 */
package app.tasks

import android.os.Handler
import android.os.Looper
import channel.ResultSink
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import outcomes.ResultEnvelope
import results.CallbackEntry
import support.SequentialExecutor

/** Posts two tasks the way the app does and prints what comes back. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val main = Handler(Looper.getMainLooper())
        val registry = HostResultRegistry()
        registry.keyByRequestCode[1] = "pick"
        registry.callbacksByKey["pick"] = CallbackEntry { println("CallbackTask kind 0 delivered: $it") }
        registry.launchedKeys.add("pick")
        main.post(CallbackTask(registry, 1, ResultEnvelope("picked.png"), 0))
        SequentialExecutor { main.post(it) }.execute(DispatchTask(ResultSink { println("DispatchTask kind 21 delivered: $it") }, 21, "done"))
        // idle() runs whatever is still queued on the main looper, so both prints happen before
        // the test ends.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
