package tracking

import android.net.Uri
import android.os.Handler
import android.os.Looper
import app.tasks.DispatchTask
import java.net.URL

/** The playlists being tracked, by uri. */
class PlaylistTracker {
    val bundles = HashMap<Uri, PlaylistBundle>()
}

/** A playlist at [uri] and its last loaded text. */
class PlaylistBundle(val uri: Uri) {
    var loadPending = false
    var playlist: String? = null

    fun loadPlaylist(uri: Uri) {
        // Reads the whole playlist on the calling thread; I/O errors reach the caller.
        playlist = URL(uri.toString()).readText()
    }

    fun load(immediately: Boolean) {
        if (immediately) loadPlaylist(uri)
        else if (!loadPending) {
            loadPending = true
            Handler(Looper.myLooper()!!).post(DispatchTask(this, 13, uri))
        }
    }
}
