package playlist

import android.net.Uri
import support.ValueHolder
import tracking.PlaylistTracker

/** A media segment at [uri]. */
class Segment(val uri: Uri)

/** Loads a segment for the source that [owner] holds. */
class SegmentTask(val owner: ValueHolder)

/** A media source that reads its playlists through [tracker]. */
class PlaylistSource(val tracker: PlaylistTracker)
