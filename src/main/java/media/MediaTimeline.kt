package media

/** The offset of a period in its window. */
class Period {
    var offset = 0L
}

/** Period offsets by period uid. */
open class MediaTimeline(val offsets: Map<Any, Long> = emptyMap()) {
    open fun isEmpty() = offsets.isEmpty()

    open fun fillPeriod(uid: Any, period: Period): Period {
        // getValue throws NoSuchElementException for an unknown uid rather than using a default
        // offset.
        period.offset = offsets.getValue(uid)
        return period
    }
}

/** The size of a video frame. */
data class FrameSize(val width: Int, val height: Int)

/** The format of a track. */
class TrackFormat(val mimeType: String?)
