package replies

/** A reply that does nothing. */
class NoOpReply(val kind: Int)
