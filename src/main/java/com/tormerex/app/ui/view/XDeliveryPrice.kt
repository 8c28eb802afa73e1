/*
 * Formats the delivery's price with thousands separators, or shows nothing when there is no price.
 */
package com.tormerex.app.ui.view

import android.content.Context
import android.util.AttributeSet
import java.util.Locale
import com.tormerex.app.data.dto.delivery.Delivery2DTO

/**
 * The price with its digits grouped by thousands.
 */
class XDeliveryPrice @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : XLabelStatus(context, attrs) {
    fun update(delivery: Delivery2DTO) {
        // Locale.US fixes commas and Latin digits whatever the device locale, so 1250000 becomes
        // "1,250,000".
        text = delivery.price?.let { String.format(Locale.US, "%,d", it) } ?: ""
    }
}
