package profile

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.profileinstaller.ProfileInstaller
import java.util.concurrent.Executors

/** Creates handlers whose messages skip sync barriers. */
object AsyncHandlers {
    fun create(looper: Looper): Handler = Handler.createAsync(looper)
}

/** Moves the profile write to a background thread (kind 0), then writes it (kind 1). */
class DeferredInstallTask(val context: Context, val kind: Int) : Runnable {
    override fun run() {
        // Kind 0 runs on the caller's thread and only hands kind 1 to a new single thread;
        // shutdown lets that thread end after the one write.
        if (kind == 0) Executors.newSingleThreadExecutor().apply { execute(DeferredInstallTask(context, 1)); shutdown() }
        else ProfileInstaller.writeProfile(context)
    }
}
