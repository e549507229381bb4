package outcomes

/** A result already known when its request is launched. */
class ResultEnvelope(val value: Any?)
