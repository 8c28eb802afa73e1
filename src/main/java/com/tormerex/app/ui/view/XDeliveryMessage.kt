/*
 * Shows the delivery's message, hiding the label when the message is null or empty.
 */
package com.tormerex.app.ui.view

import android.content.Context
import android.util.AttributeSet
import com.tormerex.app.data.dto.delivery.Delivery2DTO

/**
 * The delivery's message; hidden when empty.
 */
class XDeliveryMessage @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : XLabelStatus(context, attrs) {
    fun update(delivery: Delivery2DTO) {
        text = delivery.message ?: ""
        visibility = if (delivery.message.isNullOrEmpty()) GONE else VISIBLE
    }
}
