/*
 * Shows the name of the delivery's current step, or empty text when there is no step.
 */
package com.tormerex.app.ui.view

import android.content.Context
import android.util.AttributeSet
import com.tormerex.app.data.dto.delivery.Delivery2DTO

/**
 * The step's name.
 */
class XDeliveryStatus @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : XLabelStatus(context, attrs) {
    fun update(delivery: Delivery2DTO) {
        text = delivery.step?.name ?: ""
    }
}
