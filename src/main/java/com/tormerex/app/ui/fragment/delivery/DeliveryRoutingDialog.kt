/*
 * Builds a dialog with one button per routing app in ROUTING_APPS. Each button's tag holds that
 * app's package. onRouteButtonClick reads the tag and sends a geo intent for the delivery's first
 * destination to that app only.
 */
package com.tormerex.app.ui.fragment.delivery

import android.content.Context
import android.content.Intent
import android.net.Uri
import app.dispatch.CallbackDispatcher
import com.tormerex.app.data.dto.delivery.Delivery2DTO
import com.tormerex.app.ui.view.XButton
import com.tormerex.app.ui.view.XDialog

/**
 * One button per routing app; each opens the delivery's first destination in that app.
 */
class DeliveryRoutingDialog(context: Context, delivery: Delivery2DTO) : XDialog(context) {
    init {
        setTitle("مسیریابی")
        // The pair is split into label and package, and the package is kept in the button's tag,
        // so one handler can serve every button.
        ROUTING_APPS.forEach { (name, appPackage) ->
            addButton(name, CallbackDispatcher(1, delivery, this)).tag = appPackage
        }
    }

    companion object {
        /**
         * List order sets button order, top to bottom.
         */
        private val ROUTING_APPS = listOf(
            "Google Maps" to "com.google.android.apps.maps",
            "Waze" to "com.waze",
            "Neshan" to "org.rajman.neshan.traffic.tehran"
        )

        fun onRouteButtonClick(delivery: Delivery2DTO, dialog: DeliveryRoutingDialog, button: XButton) {
            // Only the first destination counts; a null or empty list gives null here.
            val dest = delivery.toLocations?.firstOrNull()
            // A missing destination falls back to "0.0,0.0"; lat 35.7 and lng 51.4 give
            // "35.7,51.4", so the URI becomes geo:35.7,51.4?q=35.7,51.4.
            val point = "${dest?.lat ?: 0.0},${dest?.lng ?: 0.0}"
            // setPackage sends the intent to that app alone. If that app is not installed,
            // startActivity throws ActivityNotFoundException and the dismiss below is not reached.
            dialog.context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("geo:$point?q=$point")).setPackage(button.tag as String)
            )
            dialog.dismiss()
        }
    }
}
