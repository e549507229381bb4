/*
 * Runs one deferred callback chosen by kind, casting target and payload to the types that kind
 * expects, so a mismatched pairing fails with a ClassCastException only when run. Kinds 0 and 1
 * deliver activity results through a registry keyed by request code. Kind 2 pushes an event to
 * every live listener holder. Kinds 3 and 4 forward events carrying a PeriodKey. The remaining
 * kinds hand index and payload to a diagnostics callback.
 */
package app.tasks

import android.content.Intent
import android.content.IntentSender
import android.util.Pair
import drm.DrmEventContext
import drm.DrmEventListener
import java.util.concurrent.CopyOnWriteArraySet
import outcomes.ResultEnvelope
import player.PlayerComponents
import profile.DiagnosticsCallback
import profile.ForwardingCallback
import results.ResultRegistry
import source.PeriodKey
import util.EventSink
import util.ListenerHolder

/** Runnable that performs one of several deferred actions, selected by [kind]. */
class CallbackTask(val target: Any?, val index: Int, val payload: Any?, val kind: Int) : Runnable {
    /**
     * Takes payload before index, so either argument order builds the same task.
     */
    constructor(target: Any?, payload: Any?, index: Int, kind: Int) : this(target, index, payload, kind)

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (kind) {
            0 -> {
                val registry: ResultRegistry = target as HostResultRegistry
                val result = payload as ResultEnvelope
                val resultValue = result.value
                // index is the request code; if no key is registered for it, the result is
                // silently dropped.
                val callbackKey = registry.keyByRequestCode[index]
                if (callbackKey != null) {
                    val entry = registry.callbacksByKey[callbackKey]
                    val callback = entry?.callback
                    // With no live callback, any saved bundle for the key is discarded and the
                    // value is parked in pendingResults for later pickup.
                    if (callback == null) {
                        registry.pendingBundles.remove(callbackKey)
                        registry.pendingResults.put(callbackKey, resultValue)
                    } else {
                        // remove returns true only while the key is still marked as launched, so
                        // each launch gets at most one onResult call.
                        if (registry.launchedKeys.remove(callbackKey)) {
                            callback.onResult(resultValue)
                        }
                    }
                }
            }
            1 -> {
                val registry: ResultRegistry = target as HostResultRegistry
                val exception = payload as IntentSender.SendIntentException
                // The exception travels back as result data under the fixed extra, with result
                // code 0 for request code index.
                val result = Intent().setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST")
                    .putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", exception)
                registry.dispatchResult(index, 0, result)
            }
            2 -> {
                val listenerSet = target as CopyOnWriteArraySet<ListenerHolder>
                val flushEvent = payload as EventSink
                // A CopyOnWriteArraySet iterates over a snapshot, so holders added or removed
                // during delivery do not disturb this loop.
                for (listenerHolder in listenerSet) {
                    if (!listenerHolder.released) {
                        // An index of -1 records no flag, but the event is still delivered.
                        if (index != -1) {
                            listenerHolder.flags.add(index)
                        }
                        listenerHolder.pendingFlush = true
                        flushEvent.deliver(listenerHolder.listener)
                    }
                }
            }
            3 -> {
                val router = target as androidx.appcompat.widget.EventRouter
                val statusEvent = payload as Pair<*, *>
                // Analytics is reached through the router's listener; the pair holds an Int key
                // and a PeriodKey, and index is passed on as the third argument.
                val dispatcher = (router.listener as PlayerComponents).analytics
                val key = statusEvent.first as Int
                val value = statusEvent.second as PeriodKey
                dispatcher.notifyEvent(key, value, index)
            }
            4 -> {
                val source = target as DrmEventContext
                val listener = payload as DrmEventListener
                listener.onSessionEvent(source.slot, source.periodKey, index)
            }
            // Kind 5 goes through the forwarder's delegate; every other unlisted kind expects the
            // target itself to be a DiagnosticsCallback.
            5 -> { (target as ForwardingCallback).delegate.onDiagnostic(index, payload) }
            else -> { (target as DiagnosticsCallback).onDiagnostic(index, payload) }
        }
    }
}
