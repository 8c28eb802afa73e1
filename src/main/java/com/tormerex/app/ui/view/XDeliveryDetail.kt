/*
 * Labels the delivery's type, showing known types in Persian and anything else as the raw string.
 */
package com.tormerex.app.ui.view

import android.content.Context
import android.util.AttributeSet
import com.tormerex.app.core.Enums.Delivery.DeliveryType
import com.tormerex.app.data.dto.delivery.Delivery2DTO

/**
 * The delivery's type.
 */
class XDeliveryDetail @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : XLabelStatus(context, attrs) {
    fun update(delivery: Delivery2DTO) {
        // An unknown type is shown as is, and a null type shows as empty.
        text = when (delivery.type) {
            DeliveryType.VANET -> "وانت"
            DeliveryType.PEYK -> "پیک"
            DeliveryType.TAXI -> "تاکسی"
            DeliveryType.POST -> "پست"
            DeliveryType.HAND_TO_HAND -> "دست به دست"
            else -> delivery.type ?: ""
        }
    }
}
