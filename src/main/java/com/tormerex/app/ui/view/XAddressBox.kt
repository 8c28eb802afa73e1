/*
 * Lists a delivery's addresses as XAddressComplete rows, with the origin first and then the
 * destinations. update() rebuilds the list and setExpand() redraws it, showing all rows when
 * expanded and only the first two when collapsed.
 */
package com.tormerex.app.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.tormerex.app.core.dto.Address2DTO
import com.tormerex.app.data.dto.delivery.Delivery2DTO

/**
 * The origin, then the destinations, one XAddressComplete each. Collapsed, only the origin and the
 * first destination show.
 */
class XAddressBox @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {
    /**
     * The origin, if any, followed by the non-null destinations.
     */
    private var addresses: List<Address2DTO> = emptyList()
    /**
     * Remembered so a later update() keeps the current expanded or collapsed mode.
     */
    private var expanded = false

    init {
        orientation = VERTICAL
    }

    fun update(delivery: Delivery2DTO) {
        // Nulls are dropped: a null origin with destinations [null, B, C] gives [B, C].
        addresses = listOfNotNull(delivery.from) + delivery.toLocations.orEmpty().filterNotNull()
        setExpand(expanded)
    }

    fun setExpand(expand: Boolean) {
        expanded = expand
        // Every row is rebuilt from scratch each time.
        removeAllViews()
        (if (expand) addresses else addresses.take(2)).forEach {
            addView(XAddressComplete(context).apply { setAddress(it) })
        }
    }
}
