package channel

/** Takes a result back to the caller. */
fun interface ResultSink {
    /**
     * The result may be null, as for a compress request in an unknown format.
     */
    fun deliver(result: Any?)
}

/** A call from the app's caller, with its arguments. */
class MethodCall(val arguments: Any?)
