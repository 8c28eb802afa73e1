/*
 * Shows a driver's vehicle name and Iranian licence plate, and hides itself when the delivery has
 * no driver with a valid id; update is the entry point, and setTitle and setPelak fill the two
 * child views.
 */
package com.tormerex.app.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.tormerex.app.R
import com.tormerex.app.data.dto.delivery.Delivery2DTO
import com.tormerex.app.utils.GeneralUtil
import com.tormerex.app.utils.PlateUtil

class XDeliveryVehicleInfo @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {
    private val tvTitle: TextView
    private val xIranPlateView: XIranPlateView

    init {
        inflate(context, R.layout.view_xdelivery_vehicle_info, this)

        tvTitle = findViewById(R.id.tvTitle)
        xIranPlateView = findViewById(R.id.iranPlateView)

        clipChildren = false
        clipToPadding = false
    }

    fun setPelak(pelakText: String) {
        // Text shorter than 9 characters shows dashed placeholders without parsing; longer text is
        // parsed, and any part the parser returns as null falls back to dashes.
        if (pelakText.length < 9) {
            xIranPlateView.setPlate("--", "-", "---", "--")
        } else {
            val plate = PlateUtil.parsePlate(pelakText)
            xIranPlateView.setPlate(
                plate?.firstNumber ?: "--",
                plate?.letter ?: "-",
                plate?.middleNumber ?: "---",
                plate?.cityCode ?: "--"
            )
        }
    }

    fun setTitle(title: String) {
        tvTitle.text = title
    }


    fun update(data: Delivery2DTO) {
        if (data.driver != null && GeneralUtil.isValidId(data.driver?.id)) {
            setTitle(data.driver?.vehicle ?: "-")
            // A missing pelak becomes an empty string, which setPelak shows as placeholders.
            setPelak(data.driver?.pelak ?: "")
            visibility = VISIBLE
        } else {
            visibility = GONE
        }
    }

}
