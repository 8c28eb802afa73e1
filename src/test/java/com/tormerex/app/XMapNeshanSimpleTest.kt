/*
 * Tests the XMapNeshanSimple view in its modes, with native graphics so marker bitmaps can be
 * measured. In address selection a centre marker switches between a moving and a settled image,
 * and centerLatLng follows the camera after a pause; in online tracking the origin, destinations,
 * route lines and car marker are drawn, and the car is moved and turned. The map sits under a
 * FrameLayout so its attach-bound polling runs, and pass drives the looper in real time since that
 * polling reads the real clock. ShareEvents is cleared after each test because the my-location
 * button reads its last location.
 */
package com.tormerex.app

import android.app.Activity
import android.widget.FrameLayout
import android.widget.ImageView
import android.view.View
import com.tormerex.app.core.dto.LocationDTO
import com.tormerex.app.datastore.SettingsDataStore
import com.tormerex.app.events.ShareEvents
import com.tormerex.app.ui.view.XMapNeshanSimple
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.neshan.common.model.LatLng
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class XMapNeshanSimpleTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val root = FrameLayout(activity).also { activity.setContentView(it) }
    private val map = XMapNeshanSimple(activity).also { root.addView(it) }
    /**
     * Its drawable's resource id tells the moving image from the settled one.
     */
    private val centerMarker = map.findViewById<ImageView>(R.id.centerMarker)

    @After
    fun tearDown() = ShareEvents.clearDataOnLogout()

    /**
     * Resource id the current drawable was created from.
     */
    private fun centerImage() = shadowOf(centerMarker.drawable).createdFromResId

    @Test
    fun addressSelection() {
        // markerDestSet selects the destination images for the centre marker.
        map.readyForAddressSelection(35.0, 51.0, map.markerDestSet)
        await { map.mapView.cameraTargetPosition == LatLng(35.0, 51.0) }
        assertEquals(16f, map.mapView.zoom)
        assertEquals(View.VISIBLE, centerMarker.visibility)
        // 1400 ms outlasts the settle pause, after which the settled image shows and centerLatLng
        // takes the camera target.
        pass(1400)
        assertEquals(R.drawable.marker_dest, centerImage())
        assertEquals(LatLng(35.0, 51.0), map.centerLatLng)

        // A move wakes the marker (moving image); after the pause it settles on the new target.
        map.mapView.moveCamera(LatLng(36.0, 52.0), 1f)
        pass(100)
        assertEquals(R.drawable.marker_dest_move, centerImage())
        pass(1400)
        assertEquals(R.drawable.marker_dest, centerImage())
        assertEquals(LatLng(36.0, 52.0), map.centerLatLng)

        map.findViewById<View>(R.id.btnZoomIn).performClick()
        // Each zoom button steps by 1: 16 to 17, then two steps out to 15.
        assertEquals(17f, map.mapView.zoom)
        map.findViewById<View>(R.id.btnZoomOut).performClick()
        map.findViewById<View>(R.id.btnZoomOut).performClick()
        assertEquals(15f, map.mapView.zoom)

        val myLocation = map.findViewById<View>(R.id.myLocationButton)
        myLocation.performClick()
        // With no last location in ShareEvents the button leaves the camera where it is; once one
        // is set, it centres there.
        assertEquals(LatLng(36.0, 52.0), map.mapView.cameraTargetPosition)
        ShareEvents.setLastLocation(30.0, 50.0, true)
        myLocation.performClick()
        assertEquals(LatLng(30.0, 50.0), map.mapView.cameraTargetPosition)

        // Detached, the polling stops: a later move never settles into centerLatLng.
        root.removeView(map)
        map.mapView.moveCamera(LatLng(1.0, 2.0), 0f)
        pass(1400)
        // centerLatLng keeps the last settled value.
        assertEquals(LatLng(36.0, 52.0), map.centerLatLng)
    }

    @Test
    fun addressSelectionWithoutPointUsesStoredThenDefaultLocation() {
        // 0.0, 0.0 means no point: the map falls back to the stored last location, or without one
        // to a fixed default.
        map.readyForAddressSelection(0.0, 0.0, map.markerSourceSet)
        await { map.mapView.zoom == 16f }
        assertEquals(LatLng(35.69981412139798, 51.338060599156904), map.mapView.cameraTargetPosition)

        // Once a last location is stored, the same call centres on it.
        SettingsDataStore.setLastLocation(activity, LocationDTO(32.0, 53.0))
        map.readyForAddressSelection(0.0, 0.0, map.markerSourceSet)
        await { map.mapView.cameraTargetPosition == LatLng(32.0, 53.0) }
    }

    @Test
    fun onlineVehicleTracking() {
        val delivery = delivery("d1", "run")
        map.readyForOnlineVehicleTracking(delivery, LocationDTO(35.71, 51.35, 45.0))
        val mapView = map.mapView
        val car = map.carMarker!!
        // Origin, the two destinations and the car: four markers, with the car last.
        assertEquals(4, mapView.markers.size)
        assertEquals(listOf(LatLng(35.70, 51.34), LatLng(35.75, 51.41), LatLng(35.80, 51.45)),
            mapView.markers.take(3).map { it.position })
        assertEquals(2, mapView.polylines.size)
        // The first line starts at the origin and the second ends at the last destination.
        assertEquals(LatLng(35.70, 51.34), mapView.polylines[0].points.first())
        assertEquals(LatLng(35.80, 51.45), mapView.polylines[1].points.last())
        assertSame(car, mapView.markers.last())
        assertEquals(LatLng(35.71, 51.35), mapView.cameraTargetPosition)
        // Turned by 45 degrees, the car image's bounding box grows.
        assertTrue(car.markerStyle.bitmap!!.androidBitmap.width > 48)

        // Bearing 0 brings the car back to its unturned 48-pixel width; the same marker is moved,
        // not replaced.
        map.updateVehicleTracking(LocationDTO(35.72, 51.36, 0.0))
        assertSame(car, map.carMarker)
        assertEquals(LatLng(35.72, 51.36), car.position)
        assertEquals(48, car.markerStyle.bitmap!!.androidBitmap.width)
        assertEquals(4, mapView.markers.size)

        // Shown again, the route and the car are drawn afresh, with no trace of the first.
        map.readyForOnlineVehicleTracking(delivery, LocationDTO(35.73, 51.37, 0.0))
        assertEquals(4, mapView.markers.size)
        assertEquals(2, mapView.polylines.size)
        assertEquals(LatLng(35.73, 51.37), mapView.markers.last().position)
        assertSame(map.carMarker, mapView.markers.last())
    }

    @Test
    fun nearestVehiclesReplaceThePreviousOnes() {
        map.showNearestVehicles(listOf(LocationDTO(1.0, 1.0), LocationDTO(2.0, 2.0)))
        // The second call removes the two earlier markers before adding its own.
        map.showNearestVehicles(listOf(LocationDTO(3.0, 3.0)))
        assertEquals(listOf(LatLng(3.0, 3.0)), map.mapView.markers.map { it.position })
        map.showNearestVehicles(emptyList())
        // An empty list leaves exactly one marker, which has a bitmap.
        assertEquals(1, map.mapView.markers.size)
        assertNotEquals(null, map.mapView.markers[0].markerStyle.bitmap)
    }
}
