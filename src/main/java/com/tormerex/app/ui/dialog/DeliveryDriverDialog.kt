/*
 * Shows a delivery's driver card and vehicle info in an XDialog, with a button that opens the
 * dialer for the driver's mobile. The two views are placed once in init; show() fills them from
 * the delivery, adds the button and then displays the dialog.
 */
package com.tormerex.app.ui.dialog

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.tormerex.app.data.dto.delivery.Delivery2DTO
import com.tormerex.app.ui.fragment.delivery.DeliveryViewModel
import com.tormerex.app.ui.view.XDeliveryVehicleInfo
import com.tormerex.app.ui.view.XDialog
import com.tormerex.app.ui.view.XUserCard

/**
 * The delivery's driver, the vehicle and a button that dials the driver.
 */
class DeliveryDriverDialog(activity: Activity) : XDialog(activity) {
    /**
     * Public so callers can read the shown driver and vehicle views.
     */
    val driverCard = XUserCard(context)
    val vehicleInfo = XDeliveryVehicleInfo(context)

    init {
        content.addView(driverCard)
        content.addView(vehicleInfo)
    }

    fun show(delivery: Delivery2DTO, viewModel: DeliveryViewModel) {
        driverCard.updateDriver(delivery)
        vehicleInfo.update(delivery)
        addButton("تماس") {
            // ACTION_DIAL only opens the dialer with the number filled in; the call is not placed.
            context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${delivery.driver?.mobile}")))
        }
        show()
    }
}
