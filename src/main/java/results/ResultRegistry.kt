package results

import android.content.Intent
import android.util.Pair
import app.tasks.CallbackTask
import outcomes.ResultEnvelope

/** Receives the result of a launched request. */
fun interface ResultCallback {
    fun onResult(result: Any?)
}

/** The callback registered under a key, or null once it is gone. */
class CallbackEntry(val callback: ResultCallback?)

/** Routes results by request code to the callbacks registered under their keys. */
abstract class ResultRegistry {
    val keyByRequestCode = HashMap<Int, String>()
    val callbacksByKey = HashMap<String, CallbackEntry>()
    val pendingBundles = HashMap<String, Any?>()
    /**
     * A result for a key with no callback is parked here, and that key's pendingBundles entry is
     * removed.
     */
    val pendingResults = HashMap<String, Any?>()
    /**
     * Only launched keys get a delivery; a second result for the same request code is dropped.
     */
    val launchedKeys = HashSet<String>()

    fun dispatchResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // resultCode and data travel as one Pair, so the callback receives Pair(resultCode, data).
        CallbackTask(this, requestCode, ResultEnvelope(Pair(resultCode, data)), 0).run()
    }
}
