package support

/** Holds one value. */
class ValueHolder(var value: Any?)
