package util

import android.util.Log

/** Writes to Android's log. */
object Logs {
    fun error(tag: String, message: String, error: Throwable) {
        // The throwable is logged with its stack trace under tag.
        Log.e(tag, message, error)
    }
}
