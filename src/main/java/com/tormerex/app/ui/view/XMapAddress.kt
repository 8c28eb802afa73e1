/*
 * Stacks the address text above an XMapNeshanSimple that fills the rest of the height.
 * onGisAddressSelected closes the search dialog, animates the map to the chosen point and then
 * posts the address text, which showAddressText sets.
 */
package com.tormerex.app.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import app.task.RunnableDispatcher
import com.tormerex.app.core.dto.Address2DTO
import com.tormerex.app.ui.dialog.GisSearchDialog
import org.neshan.common.model.LatLng

/**
 * A map in address selection with the chosen address's text above it.
 */
class XMapAddress @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {
    val addressText = TextView(context)
    val map = XMapNeshanSimple(context)

    init {
        orientation = VERTICAL
        addView(addressText)
        // A height of 0 with weight 1 gives the map all the height the text does not use.
        addView(map, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        // The map is prepared for address selection at (0.0, 0.0).
        map.readyForAddressSelection(0.0, 0.0, map.markerSourceSet)
    }

    companion object {
        fun onGisAddressSelected(view: XMapAddress, gisDialog: GisSearchDialog, address: Address2DTO) {
            gisDialog.dismiss()
            // Moves the map to the chosen coordinates with animation.
            view.map.updateAddressLocationWithAnimate(LatLng(address.lat, address.lng))
            // A null address posts empty text. The runnable is built with the view and the text,
            // the same values showAddressText takes, and post() queues it to run after the current
            // work.
            view.post(RunnableDispatcher(3, view, address.address ?: ""))
        }

        fun showAddressText(view: XMapAddress, text: String) {
            view.addressText.text = text
        }
    }
}
