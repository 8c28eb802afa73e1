/*
 * Checks DeliveryViewModel-free parts of the card UI under Robolectric: XDeliveryItem binding
 * across steps, its single live map, the driver dialog, and XUserCard and XDeliveryVehicleInfo.
 * Each test sets up DesignActivity and binds fixed deliveries built by the delivery helper, with
 * the shared driver as the default. Map registration is checked through
 * ShareEvents.onlineMapItems, and await polls until an asynchronous change shows up.
 */
package com.tormerex.app

import android.content.Intent
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.tormerex.app.core.dto.Person2DTO
import com.tormerex.app.data.dto.delivery.Delivery2DTO.IdName
import com.tormerex.app.events.ShareEvents
import com.tormerex.app.ui.activity.design.DesignActivity
import com.tormerex.app.ui.dialog.DeliveryDriverDialog
import com.tormerex.app.ui.fragment.delivery.DeliveryViewModel
import com.tormerex.app.ui.view.XDeliveryItem
import com.tormerex.app.ui.view.XDeliveryVehicleInfo
import com.tormerex.app.ui.view.XMapNeshanSimple
import com.tormerex.app.ui.view.XUserCard
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DeliveryCardTest {
    /**
     * JUnit makes a new instance per test, so each test gets a freshly set-up activity that has
     * run through create, start and resume.
     */
    private val activity = Robolectric.buildActivity(DesignActivity::class.java).setup().get()
    /**
     * A separate view model handed to bind; it is not the activity's own.
     */
    private val viewModel = DeliveryViewModel()

    @After
    fun tearDown() = ShareEvents.onlineMapItems.clear()

    /**
     * Reads a TextView's text by id.
     */
    private fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()
    /**
     * Checks only the view's own visibility, not its parents'.
     */
    private fun shown(root: View, id: Int) = root.findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Reads the plate cells in layout order.
     */
    private fun plate(info: View) = (info.findViewById<ViewGroup>(R.id.iranPlateView)).let { p ->
        (0 until p.childCount).map { (p.getChildAt(it) as TextView).text.toString() }
    }
    /**
     * Reads the resource id the shown drawable was created from, using Robolectric's shadow.
     */
    private fun imageRes(card: View) = shadowOf(card.findViewById<ImageView>(R.id.user_image).drawable).createdFromResId

    @Test
    fun bindShowsTheDeliveryAndKeepsOneLiveMapWhileRunning() {
        val item = XDeliveryItem(activity).also { activity.setContentView(it) }
        val container = item.findViewById<LinearLayout>(R.id.xMapNeshanContainer)
        // At the driver-search step with no driver, no map or driver views are expected.
        item.bind(delivery("d1", "finddr", null), viewModel)
        assertEquals("step finddr", text(item, R.id.xDeliveryStatus))
        assertFalse(shown(item, R.id.xDeliveryFinStatus))
        // Shows the thousands grouping from XDeliveryPrice.
        assertEquals("1,250,000", text(item, R.id.xDeliveryPrice))
        assertEquals("fragile", text(item, R.id.xDeliveryMessage))
        assertEquals("پیک", text(item, R.id.xDeliveryDetail))
        assertEquals(2, item.findViewById<ViewGroup>(R.id.xDeliveryDetailList).childCount)
        assertEquals(3, item.findViewById<ViewGroup>(R.id.xAddressBox).childCount)
        // No buttons before the running step.
        assertEquals(0, item.findViewById<ViewGroup>(R.id.xDeliveryButtons).childCount)
        assertEquals("در حال انتخاب سفیر ...", text(item, R.id.xStateText))
        assertTrue(shown(item, R.id.xImageDetail))
        assertFalse(shown(item, R.id.xDriver) || shown(item, R.id.xDeliveryVehicleInfo))
        assertEquals(0, container.childCount)

        item.bind(delivery("d1", "findtr", null), viewModel)
        assertEquals("در حال جست و جو ...", text(item, R.id.xStateText))
        // The transporter-assignment result's name replaces the searching text.
        item.bind(delivery("d1", "findtr", null).copy(assignTransporterResult = IdName("x", "No transporter")), viewModel)
        assertEquals("No transporter", text(item, R.id.xStateText))

        // The running step adds one map for this delivery and registers it.
        item.bind(delivery("d1", "run"), viewModel)
        await { ShareEvents.onlineMapItems.isNotEmpty() }
        val map = container.getChildAt(0) as XMapNeshanSimple
        assertEquals(listOf(map), ShareEvents.onlineMapItems)
        assertEquals("d1", map.deliveryId)
        // The height is half the screen divided by 1.25 and truncated: a 1000-pixel-high screen
        // gives 400.
        assertEquals((activity.resources.displayMetrics.heightPixels / 2.5).toInt(), map.layoutParams.height)
        // Four markers are expected on the map, with the car placed at the driver's latitude.
        assertEquals(4, map.mapView.markers.size)
        assertEquals(driver.location!!.lat, map.carMarker!!.position.latitude, 0.0)
        // The map's own controls are hidden on a card.
        assertFalse(shown(map, R.id.myLocationButton) || shown(map, R.id.btnZoomIn) || shown(map, R.id.btnZoomOut))
        assertFalse(shown(item, R.id.xStateText) || shown(item, R.id.xImageDetail))
        assertTrue(shown(item, R.id.xDriver) && shown(item, R.id.xDeliveryVehicleInfo))
        assertEquals(1, item.findViewById<ViewGroup>(R.id.xDeliveryButtons).childCount)

        // Re-binding the same id keeps the same map instance.
        item.bind(delivery("d1", "run"), viewModel)
        assertEquals(map, container.getChildAt(0))
        // A new id replaces the map, so exactly one map remains, now for d2.
        item.bind(delivery("d2", "run"), viewModel)
        await { ShareEvents.onlineMapItems.singleOrNull()?.deliveryId == "d2" }
        assertEquals(1, container.childCount)

        // The finished step removes the map, unregisters it and shows the finish reason.
        item.bind(delivery("d2", "fin"), viewModel)
        assertEquals(0, container.childCount)
        assertTrue(ShareEvents.onlineMapItems.isEmpty())
        assertEquals("done", text(item, R.id.xDeliveryFinStatus))

        item.bind(delivery("d3", "run"), viewModel)
        await { ShareEvents.onlineMapItems.isNotEmpty() }
        // Detaching the card from the window unregisters its map too.
        activity.setContentView(View(activity))
        assertTrue(ShareEvents.onlineMapItems.isEmpty())
    }

    @Test
    fun tappingTheDriverOpensTheDriverDialogWhenItHasAMobile() {
        val item = XDeliveryItem(activity).also { activity.setContentView(it) }
        // With no mobile number, tapping the driver opens no dialog.
        item.bind(delivery("d1", "run", driver.copy(mobile = null)), viewModel)
        item.findViewById<View>(R.id.xDriver).performClick()
        assertNull(ShadowDialog.getLatestDialog())

        item.bind(delivery("d1", "run"), viewModel)
        item.findViewById<View>(R.id.xDriver).performClick()
        // With a mobile number, the tap opens DeliveryDriverDialog, showing the driver and the
        // split plate.
        val dialog = ShadowDialog.getLatestDialog() as DeliveryDriverDialog
        assertTrue(dialog.isShowing)
        assertEquals("Ali", text(dialog.driverCard, R.id.user_name))
        assertEquals(listOf("12", "ب", "345", "67"), plate(dialog.vehicleInfo))
        // Finds the call button by its text and checks that it opens the dialer for the driver's
        // number.
        val call = ArrayList<View>().also { dialog.window!!.decorView.findViewsWithText(it, "تماس", View.FIND_VIEWS_WITH_TEXT) }
        call.single().performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, intent.action)
        assertEquals("tel:09120000000", intent.dataString)
    }

    @Test
    fun userCardFromAttributes() {
        // Builds a card from XML attributes covering title, empty subtitle, placeholder, icon,
        // badge, color, switch and size.
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.x_title, "Ali").addAttribute(R.attr.x_sub_title, "")
            .addAttribute(R.attr.x_placeholder_image, "@drawable/avatar_office")
            .addAttribute(R.attr.x_icon, "star").addAttribute(R.attr.x_badge, "3")
            .addAttribute(R.attr.x_background_color, "#FF0000").addAttribute(R.attr.x_switch, "true")
            .addAttribute(R.attr.x_custom_size, "0").build()
        val card = XUserCard(activity, attrs)
        assertEquals("Ali", text(card, R.id.user_name))
        // An empty subtitle hides the details line.
        assertFalse(shown(card, R.id.user_details))
        assertEquals(R.drawable.avatar_office, imageRes(card))
        assertEquals("star", text(card, R.id.icon_left))
        assertEquals("3", text(card, R.id.icon_left_text))
        assertEquals(Color.RED, (card as CardView).cardBackgroundColor.defaultColor)
        // A custom size of 0 gives an image 30 dp wide, converted with the screen density.
        assertEquals((30 * activity.resources.displayMetrics.density).toInt(), card.findViewById<View>(R.id.user_image).layoutParams.width)

        var reported: Boolean? = null
        card.setOnCheckChanged { checked, _ -> reported = checked }
        val switch = card.findViewById<Switch>(R.id.customSwitch)
        assertTrue(switch.visibility == View.VISIBLE)
        // Setting the state from code must not call the listener.
        card.setChecked(true)
        assertNull(reported)
        // Only a change made while pressed, as by the user, is reported.
        switch.isPressed = true
        switch.isChecked = false
        assertEquals(false, reported)

        val plain = XUserCard(activity)
        // Without attributes, the icon, badge and switch stay hidden.
        assertFalse(shown(plain, R.id.icon_left) || shown(plain, R.id.icon_left_text) || shown(plain, R.id.customSwitch))
    }

    @Test
    fun userCardFromADelivery() {
        val card = XUserCard(activity)
        // The driver card shows the mobile in the badge text and uses the driver avatar.
        card.updateDriver(delivery("d1", "run"))
        assertEquals("Ali", text(card, R.id.user_name))
        assertEquals("09120000000", text(card, R.id.icon_left_text))
        assertEquals(R.drawable.avatar_driver, imageRes(card))
        // A driver id of "0" hides the card.
        card.updateDriver(delivery("d1", "run", driver.copy(id = "0")))
        assertEquals(View.GONE, card.visibility)

        // The transporter uses the office avatar and its detail line; with no transporter, the
        // card hides.
        card.updateTransporter(delivery("d1", "run").copy(transporter = Person2DTO("9", "Bar", detail = "Office")))
        assertEquals(View.VISIBLE, card.visibility)
        assertEquals("Office", text(card, R.id.user_details))
        assertEquals(R.drawable.avatar_office, imageRes(card))
        card.updateTransporter(delivery("d1", "run"))
        assertEquals(View.GONE, card.visibility)

        // With only a requesting user, that user's name shows. When a customer is also given, the
        // customer wins and their detail fills the badge text.
        card.updateUser(delivery("d1", "run").copy(requestByUser = Person2DTO("2", "Req", mobile = "0911")))
        assertEquals("Req", text(card, R.id.user_name))
        card.updateUser(delivery("d1", "run").copy(customer = Person2DTO("3", "Cus", detail = "VIP"),
            requestByUser = Person2DTO("2", "Req")))
        assertEquals("Cus", text(card, R.id.user_name))
        assertEquals("VIP", text(card, R.id.icon_left_text))

        // A URL goes through Glide: the placeholder at once, the error image when the load fails.
        card.setImage("http://localhost:1/none.png", R.drawable.avatar_driver)
        assertEquals(R.drawable.avatar_driver, imageRes(card))
        // Waits for the failed load to swap in the error image.
        await { imageRes(card) == R.drawable.error_image }
    }

    @Test
    fun vehicleInfoShowsThePlate() {
        val info = XDeliveryVehicleInfo(activity)
        // A well-formed plate is split into its four cells, with the vehicle's name as the title.
        info.update(delivery("d1", "run"))
        assertEquals(View.VISIBLE, info.visibility)
        assertEquals("Peugeot", text(info, R.id.tvTitle))
        assertEquals(listOf("12", "ب", "345", "67"), plate(info))
        // A plate too short or not in plate form gives dash placeholders in every cell.
        info.update(delivery("d1", "run", driver.copy(pelak = "12ب34")))
        assertEquals(listOf("--", "-", "---", "--"), plate(info))
        info.update(delivery("d1", "run", driver.copy(pelak = "no plate given")))
        assertEquals(listOf("--", "-", "---", "--"), plate(info))
        // No driver hides the vehicle info.
        info.update(delivery("d1", "run", null))
        assertEquals(View.GONE, info.visibility)
    }
}
