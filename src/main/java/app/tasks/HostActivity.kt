package app.tasks

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.window.OnBackInvokedDispatcher
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import results.ResultRegistry

/** Activity that hosts the tasks and owns their lifecycle. */
class HostActivity : Activity(), LifecycleOwner {
    override val lifecycle = LifecycleRegistry(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Observers already added hear ON_CREATE here; ones added later are brought up to CREATED
        // by the registry as they are added.
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }
}

/** Holds the system back dispatcher once its activity is created. */
class BackDispatcher {
    var invoker: OnBackInvokedDispatcher? = null
}

/** Hands the activity's back dispatcher to [dispatcher] when the activity is created. */
class DispatcherObserver(val owner: HostActivity, val dispatcher: BackDispatcher) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // onBackInvokedDispatcher exists only from API 33, so on older levels invoker stays null.
        if (event == Lifecycle.Event.ON_CREATE && Build.VERSION.SDK_INT >= 33) {
            dispatcher.invoker = owner.onBackInvokedDispatcher
        }
    }
}

/** Result registry that an activity keeps. */
class HostResultRegistry : ResultRegistry()
