package config

/** Switches debug output on. */
object DebugConfig {
    /**
     * Off by default; while false, TypefaceHandler.log writes nothing.
     */
    var enabled = false
}
