/*
 * Binds one delivery to a composite card, passing the same Delivery2DTO to each child view's
 * update method and then choosing which extra sections show by the delivery's step id. While the
 * step is "run", the card owns a single XMapNeshanSimple inside its container. That map is rebuilt
 * only when the delivery id changes, and setupMap adds it to ShareEvents.onlineMapItems. Each path
 * that drops the map (another step, an id change, detaching) first takes it out of that list and
 * then clears the container. The search steps "findtr" and "finddr" show a status line with a
 * pulsing image, driven by one shared ObjectAnimator.
 */
package com.tormerex.app.ui.view

import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import app.task.RunnableDispatcher
import com.tormerex.app.R
import com.tormerex.app.data.dto.delivery.Delivery2DTO
import com.tormerex.app.events.ShareEvents
import com.tormerex.app.ui.dialog.DeliveryDriverDialog
import com.tormerex.app.ui.fragment.delivery.DeliveryViewModel
import com.tormerex.app.utils.getActivity

class XDeliveryItem @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {
    private val xDeliveryStatus: XDeliveryStatus
    private val xDeliveryPrice: XDeliveryPrice
    private val xDriver: XUserCard
    private val xDeliveryMessage: XDeliveryMessage
    private val xAddressBox: XAddressBox
    private val xDeliveryDetail: XDeliveryDetail
    private val xDeliveryButtons: XDeliveryButtons
    private val xDeliveryVehicleInfo: XDeliveryVehicleInfo
    private val xStateText: XLabelStatus
    private val xImageDetail: ImageView
    private val xDeliveryFinStatus: XDeliveryFinStatus
    private val xDeliveryDetailList: XDeliveryDetailList
    private val xMapNeshanContainer: LinearLayout
    /**
     * Holds a map only while the bound delivery is in the run step; its deliveryId decides whether
     * a later bind can reuse it.
     */
    private var xMapNeshan: XMapNeshanSimple? = null

    /**
     * The single blink animation, kept so startBlink can skip a restart and stopBlink can cancel
     * it.
     */
    private var animator: ObjectAnimator? = null


    init {
        inflate(context, R.layout.view_xdelivery_item, this)
        clipChildren = false
        clipToPadding = false


        xDeliveryStatus = findViewById(R.id.xDeliveryStatus)
        xDeliveryPrice = findViewById(R.id.xDeliveryPrice)
        xDriver = findViewById(R.id.xDriver)
        xDeliveryMessage = findViewById(R.id.xDeliveryMessage)
        xAddressBox = findViewById(R.id.xAddressBox)
        xDeliveryDetail = findViewById(R.id.xDeliveryDetail)
        xDeliveryButtons = findViewById(R.id.xDeliveryButtons)
        xDeliveryVehicleInfo = findViewById(R.id.xDeliveryVehicleInfo)
        xStateText = findViewById(R.id.xStateText)
        xImageDetail = findViewById(R.id.xImageDetail)
        xDeliveryFinStatus = findViewById(R.id.xDeliveryFinStatus)
        xDeliveryDetailList = findViewById(R.id.xDeliveryDetailList)
        xMapNeshanContainer = findViewById(R.id.xMapNeshanContainer)
    }

    fun bind(delivery: Delivery2DTO, viewModel: DeliveryViewModel) {
        xDeliveryStatus.update(delivery)
        xDeliveryFinStatus.update(delivery)
        xDeliveryPrice.update(delivery)
        xDeliveryMessage.update(delivery)
        xDeliveryDetail.update(delivery)
        xDeliveryDetailList.update(delivery)
        xDeliveryButtons.update(delivery, viewModel)
        xAddressBox.update(delivery)

        // -- مدیریت نقشه --
        if (delivery.step?.id == "run") {
            // درصورت تغییر deliveryId نقشهٔ قبلی حذف می‌شود
            if (xMapNeshan != null && delivery.id != xMapNeshan?.deliveryId) {
                // حذف نمونهٔ قبلی از لیست آنلاین (اگر وجود داشت)
                xMapNeshan?.let { oldMap ->
                    if (ShareEvents.onlineMapItems.contains(oldMap)) {
                        ShareEvents.onlineMapItems.remove(oldMap)
                    }
                }
                // حذف از container
                xMapNeshanContainer.removeAllViews()
                xMapNeshan = null
            }

            // اگر هنوز نقشه ایجاد نشده، اکنون بسازیم
            if (xMapNeshan == null) {
                // یک بار پاکش کنیم
                xMapNeshanContainer.removeAllViews()
                // ساختن نقشهٔ جدید
                xMapNeshan = XMapNeshanSimple(context)
                // Set at once, so a bind for the same delivery before setup keeps this map.
                xMapNeshan?.deliveryId = delivery.id
                val screenHeight = context.resources.displayMetrics.heightPixels
                // The map takes two fifths of the screen height, for example 2400 px / 2.5 = 960
                // px.
                val newHeight = (screenHeight / 2.5).toInt()
                xMapNeshanContainer.addView(
                    xMapNeshan,
                    LayoutParams(LayoutParams.MATCH_PARENT, newHeight)
                )

                // The rest of the setup runs only when the posted task executes. The task uses the
                // delivery from this bind call.
                xMapNeshan?.post(RunnableDispatcher(2, this, delivery))
            }

        } else {
            // اگر step غیر از run شد => حذف کامل نقشه
            xMapNeshan?.let { oldMap ->
                if (ShareEvents.onlineMapItems.contains(oldMap)) {
                    ShareEvents.onlineMapItems.remove(oldMap)
                }
            }
            // Any step other than run, including a null step, leaves no map behind.
            xMapNeshanContainer.removeAllViews()
            xMapNeshan = null
        }

        // -- بخش blink/driver --
        if (delivery.step?.id == "findtr") {
            xStateText.visibility = VISIBLE
            xImageDetail.visibility = VISIBLE
            // The transporter result name replaces the default search text when present.
            xStateText.text = delivery.assignTransporterResult?.name ?: "در حال جست و جو ..."
            startBlink()
            xDriver.visibility = GONE
            xDeliveryVehicleInfo.visibility = GONE
        } else if (delivery.step?.id == "finddr") {
            xStateText.visibility = VISIBLE
            xImageDetail.visibility = VISIBLE
            xStateText.text = "در حال انتخاب سفیر ..."
            startBlink()
            xDriver.visibility = GONE
            xDeliveryVehicleInfo.visibility = GONE
        } else {
            xStateText.visibility = GONE
            xImageDetail.visibility = GONE
            // Both search steps hide the driver card; every other step restores it and stops the
            // pulse.
            stopBlink()
            xDriver.visibility = VISIBLE
            xDeliveryVehicleInfo.visibility = VISIBLE
        }

        // -- بخش راننده --
        xDriver.updateDriver(delivery)
        // The vehicle info sets its own visibility from the driver id, so it overrides the GONE or
        // VISIBLE chosen above.
        xDeliveryVehicleInfo.update(delivery)
        // Replaced on each bind so the click uses the latest delivery; the dialog opens only when
        // the driver has a mobile number, and the context must resolve to an activity.
        xDriver.setOnClickListener {
            if (delivery.driver?.mobile.isNullOrEmpty().not()) {
                DeliveryDriverDialog(context.getActivity()!!).show(delivery, viewModel)
            }
        }

        // -- باکس آدرس --
        xAddressBox.setExpand(true)
        // Registering a listener makes the view clickable, so its taps are consumed here instead
        // of reaching the parent.
        xAddressBox.setOnClickListener {
            // Do nothing
        }
        // -- وضعیت --
        xDeliveryStatus.setOnClickListener {
            // Do nothing
        }
    }

    /**
     * Same cleanup as the non-run branch, so a detached card holds no map; a later run bind builds
     * a new one.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopBlink()
        // حذف نقشه
        xMapNeshan?.let { oldMap ->
            if (ShareEvents.onlineMapItems.contains(oldMap)) {
                ShareEvents.onlineMapItems.remove(oldMap)
            }
        }
        xMapNeshanContainer.removeAllViews()
        xMapNeshan = null
    }

    fun startBlink() {
        // Repeated binds in a search step keep the running pulse instead of stacking animators.
        if (animator?.isRunning == true) return
        animator = ObjectAnimator.ofFloat(xImageDetail, "alpha", 0.8f, 1f).apply {
            // Alpha goes from 0.8 to 1 in 700 ms and back, so one full pulse lasts 1400 ms and
            // repeats until cancelled.
            duration = 700
            repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.REVERSE
        }
        animator?.start()
    }

    fun stopBlink() {
        animator?.cancel()
        // Cancel leaves alpha wherever the pulse stopped, so it is set back to fully opaque.
        xImageDetail.alpha = 1f
    }

    companion object {
        /**
         * Works on an item's private fields through with(item); the item must still hold a map,
         * since the list insert uses !!. It sets deliveryId again and adds the map to the shared
         * online list that the removal paths in this class clear.
         */
        fun setupMap(item: XDeliveryItem, delivery: Delivery2DTO) = with(item) {
            xMapNeshan?.visibility = VISIBLE
            // تنظیم deliveryId
            xMapNeshan?.deliveryId = delivery.id
            xMapNeshan?.hideUserLocationIcon()
            xMapNeshan?.hideZoomIcons()
            // افزودن به لیست آنلاین
            ShareEvents.onlineMapItems.add(xMapNeshan!!)
            // آماده‌سازی ردیابی آنلاین وسیله
            xMapNeshan?.readyForOnlineVehicleTracking(delivery, delivery.driver?.location)
        }
    }
}
