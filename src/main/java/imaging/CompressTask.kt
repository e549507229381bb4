package imaging

import android.os.Handler
import android.os.Looper
import app.tasks.DispatchTask
import channel.MethodCall
import channel.ResultSink

/** A request to compress an image, answered through [result]. */
class CompressTask(val call: MethodCall, val result: ResultSink?) {
    fun reply(value: Any?) {
        // Posting to the main looper makes the reply reach result on the main thread, even when
        // called from a worker.
        Handler(Looper.getMainLooper()).post(DispatchTask(result, 21, value))
    }
}
