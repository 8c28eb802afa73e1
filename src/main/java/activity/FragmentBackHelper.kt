package activity

import android.os.Build
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

typealias BackCallback = OnBackInvokedCallback

object FragmentBackHelper {
    /**
     * Registers the callback with the owner's back-invoked dispatcher once the owner is created
     * (API 33 and up, where that dispatcher exists).
     */
    fun addObserverForBackInvoker(owner: FragmentActivity, callback: BackCallback) {
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_CREATE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                owner.onBackInvokedDispatcher.registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback
                )
            }
        })
    }
}
