package profile

/** Told of a profile diagnostic. */
fun interface DiagnosticsCallback {
    /**
     * code and data reach the callback unchanged, as the tests show.
     */
    fun onDiagnostic(code: Int, data: Any?)
}

/** Forwards diagnostics to [delegate]. */
class ForwardingCallback(val delegate: DiagnosticsCallback)
