/*
 * Rebuilds one text row per detail item on each update.
 */
package com.tormerex.app.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import com.tormerex.app.data.dto.delivery.Delivery2DTO

/**
 * One row per detail item of the delivery; hidden when there is none.
 */
class XDeliveryDetailList @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {
    init {
        orientation = VERTICAL
    }

    fun update(delivery: Delivery2DTO) {
        removeAllViews()
        // A null list counts as empty.
        delivery.details.orEmpty().forEach { item ->
            addView(TextView(context).apply { text = item })
        }
        // Hidden when no row was added, so an empty or null list takes no space.
        visibility = if (childCount == 0) GONE else VISIBLE
    }
}
