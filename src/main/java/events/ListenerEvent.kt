package events

import media.FrameSize
import player.PlayerListener
import util.EventSink

/** A player event of [kind] for the player's listeners. */
class ListenerEvent(val kind: Int, val payload: Any?) : EventSink {
    override fun deliver(listener: Any?) {
        // Only kind 9 is delivered; events of any other kind reach no listener.
        if (kind == 9) (listener as PlayerListener).onFrameSizeChanged(payload as FrameSize)
    }
}
