package webview

import channel.ResultSink
import java.util.IdentityHashMap
import replies.NoOpReply

/** The identifiers of the instances known to the caller. */
class InstanceRegistry {
    val identifiers = IdentityHashMap<Any, Long>()

    /**
     * Lookup is by identity, so an equal but distinct object finds no identifier and gets null.
     */
    fun identifierFor(instance: Any): Long? = identifiers[instance]
}

/** Sends a channel's messages to the caller through [messenger]. */
class ChannelApi(val instances: InstanceRegistry, val messenger: ResultSink) {
    fun postMessage(identifier: Long, message: String, reply: NoOpReply) {
        // The identifier and the message go as a two-item list, in that order.
        messenger.deliver(listOf(identifier, message))
    }
}

/** A channel that a page's script posts messages to. */
class ScriptChannel(val api: ChannelApi)
