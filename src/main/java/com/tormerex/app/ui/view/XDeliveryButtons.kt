/*
 * Rebuilds the delivery's action buttons on each update; only a running delivery gets the routing
 * button.
 */
package com.tormerex.app.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import app.dispatch.CallbackDispatcher
import com.tormerex.app.core.Enums
import com.tormerex.app.data.dto.delivery.Delivery2DTO
import com.tormerex.app.ui.fragment.delivery.DeliveryRoutingDialog
import com.tormerex.app.ui.fragment.delivery.DeliveryViewModel

/**
 * The delivery's actions: routing while it runs.
 */
class XDeliveryButtons @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {
    fun update(delivery: Delivery2DTO, viewModel: DeliveryViewModel) {
        // Removing the old buttons first keeps repeated updates from stacking duplicates.
        removeAllViews()
        // Any other step leaves the row empty, with zero children.
        if (delivery.step?.id == Enums.Delivery.Step.Delivery2Step_Running) {
            addView(XButton(context).apply {
                text = "مسیریابی"
                // Inside apply, `this` is the button, so the outer view is named explicitly. The
                // dispatcher gets the row and the delivery, which onDeliveryButtonClick takes
                // along with the button.
                onButtonClick = CallbackDispatcher(3, this@XDeliveryButtons, delivery)
            })
        }
    }

    companion object {
        fun onDeliveryButtonClick(buttons: XDeliveryButtons, delivery: Delivery2DTO, button: XButton) {
            // Each click builds and shows a new routing dialog.
            DeliveryRoutingDialog(buttons.context, delivery).show()
        }
    }
}
