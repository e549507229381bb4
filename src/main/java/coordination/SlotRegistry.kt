package coordination

import sessions.SessionSlot

/** The session slots, pending and active, and the slots by key. */
class SlotRegistry {
    val activeSlots = HashSet<SessionSlot>()
    val pendingSlots = HashSet<SessionSlot>()
    val slotsByKey = HashMap<Any?, SessionSlot>()

    /**
     * Runs the slot's own change callback directly, on the calling thread.
     */
    fun refresh(slot: SessionSlot) {
        slot.onChanged.run()
    }
}
