/*
 * Shows one address as a type label followed by its text.
 */
package com.tormerex.app.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import app.dispatch.CallbackDispatcher
import com.tormerex.app.core.Enums
import com.tormerex.app.core.dto.Address2DTO

/**
 * One address with its label, which tells its type.
 */
class XAddressComplete @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {
    /**
     * Right padding of 16 pixels separates the label from the text.
     */
    val label = XLabelStatus(context).apply { setPadding(0, 0, 16, 0) }
    val addressText = TextView(context)

    init {
        addView(label)
        addView(addressText)
    }

    fun setAddress(address: Address2DTO) {
        // A null address shows as empty text.
        addressText.text = address.address ?: ""
        // The dispatcher is built with the address and this view and is invoked with the label,
        // the same three values applyAddressStatus takes.
        CallbackDispatcher(2, address, this).invoke(label)
    }

    companion object {
        fun applyAddressStatus(address: Address2DTO, view: XAddressComplete, label: XLabelStatus) {
            // A null or unknown type gives an empty label.
            label.text = when (address.type) {
                Enums.AddressType.ORIGIN -> "مبدأ"
                Enums.AddressType.DESTINATION -> "مقصد"
                Enums.AddressType.FAVORITE -> "منتخب"
                else -> ""
            }
        }
    }
}
