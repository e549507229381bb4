/*
 * Receives a loaded typeface through a subclass, and the shared log writes under this tag only
 * while DebugConfig.enabled is set.
 */
package fonts

import android.graphics.Typeface
import android.util.Log
import config.DebugConfig

/** Takes a loaded typeface. */
abstract class TypefaceHandler {
    abstract fun onTypeface(typeface: Typeface)

    companion object {
        fun log(message: String) {
            if (DebugConfig.enabled) Log.d("TypefaceHandler", message)
        }
    }
}
