/*
 * Shows the finish reason's name only at the finished step.
 */
package com.tormerex.app.ui.view

import android.content.Context
import android.util.AttributeSet
import com.tormerex.app.core.Enums
import com.tormerex.app.data.dto.delivery.Delivery2DTO

/**
 * At step "fin" the finish reason's name; hidden at any other step.
 */
class XDeliveryFinStatus @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : XLabelStatus(context, attrs) {
    fun update(delivery: Delivery2DTO) {
        if (delivery.step?.id == Enums.Delivery.Step.Delivery2Step_Finished) {
            // A missing reason still leaves the label visible, but empty.
            text = delivery.finishReason?.name ?: ""
            visibility = VISIBLE
        } else {
            // The text is left unchanged here; it is only hidden.
            visibility = GONE
        }
    }
}
