package source

import extract.SeekIndex

/** A media period read from a stream, prepared once its seek index is known. */
class StreamPeriod(val sourceListener: Listener) {
    var seekIndex: SeekIndex? = null
    var metadataHeaders: Any? = null
    var durationUs = 0L
    var lengthKnown = false
    var unbounded = false
    var dataKind = 0
    var prepared = false

    fun maybePrepare() {
        // Does nothing while no seek index is known; calling it again changes nothing.
        if (seekIndex != null) prepared = true
    }

    /** Told when a prepared period's source changes. */
    fun interface Listener {
        fun onSourceRefreshed(durationUs: Long, isSeekable: Boolean, unbounded: Boolean)
    }
}
