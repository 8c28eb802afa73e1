/*
 * Bundles several deferred actions into one Runnable whose fixed kind selects the action, with
 * target and payload cast to the types that action needs. Kind 5 logs a fragment policy violation
 * and rethrows it, while kinds outside 0 to 5 run a queued command and then ask its SerialExecutor
 * for the next one.
 */
package app.task

import activity.BackCallback
import activity.FragmentBackHelper
import android.graphics.Typeface
import android.util.Log
import android.view.WindowManager
import android.widget.LinearLayout
import androidx.fragment.app.FragmentActivity
import com.tormerex.app.data.dto.delivery.Delivery2DTO
import com.tormerex.app.ui.activity.design.DesignActivity
import com.tormerex.app.ui.view.XDeliveryItem
import com.tormerex.app.ui.view.XMapAddress
import executor.SerialExecutor
import strictmode.PolicyViolation

// Deferred task; kind picks the action applied to target and payload.
class RunnableDispatcher(
    val kind: Int,
    val target: Any?,
    val payload: Any?
) : Runnable {

    override fun run() {
        when (kind) {
            0 -> (target as FontCallback).onTypefaceLoaded(payload as Typeface)
            1 -> DesignActivity.applyWindowLayout(target as WindowManager, payload as LinearLayout)
            2 -> XDeliveryItem.setupMap(target as XDeliveryItem, payload as Delivery2DTO)
            3 -> XMapAddress.showAddressText(target as XMapAddress, payload as String)
            4 -> FragmentBackHelper.addObserverForBackInvoker(target as FragmentActivity, payload as BackCallback)
            5 -> {
                val fragmentName = target as String
                val violation = payload as PolicyViolation
                Log.e("FragmentStrictMode", "Policy violation with PENALTY_DEATH in $fragmentName", violation)
                // Rethrowing after logging lets the violation escape to whichever thread runs this
                // task.
                throw violation
            }
            else -> {
                val serialExecutor = target as SerialExecutor
                val command = payload as Runnable
                try {
                    command.run()
                } finally {
                    // Being in finally, scheduleNext runs even when command throws, so the queue
                    // keeps moving while the exception still propagates.
                    serialExecutor.scheduleNext()
                }
            }
        }
    }
}
