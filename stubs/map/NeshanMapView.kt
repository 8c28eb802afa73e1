// Stand-in for the map SDK's MapView (org.neshan.mapsdk), whose renderer is native and not served here.
// It draws no map: a plain coloured View that keeps markers, polylines, camera target and zoom as state.
package org.neshan.mapsdk

import android.content.Context
import android.graphics.Color
import android.view.View
import com.carto.core.ScreenBounds
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.max
import org.neshan.common.model.LatLng
import org.neshan.common.model.LatLngBounds
import org.neshan.mapsdk.model.Marker
import org.neshan.mapsdk.model.Polyline

class MapView(context: Context) : View(context) {
    class Settings {
        var rotationEnabled = true
        var locationButtonEnabled = true
        fun setMapRotationEnabled(enabled: Boolean) { rotationEnabled = enabled }
        fun setMyLocationButtonEnabled(enabled: Boolean) { locationButtonEnabled = enabled }
    }

    val settings = Settings()
    val markers = mutableListOf<Marker>()
    val polylines = mutableListOf<Polyline>()
    var style = 0
    var zoom = 0f
        private set
    var cameraTargetPosition = LatLng(0.0, 0.0)
        private set
    private var moveStart: (() -> Unit)? = null
    private var move: (() -> Unit)? = null
    private var moveFinished: (() -> Unit)? = null

    init {
        setBackgroundColor(Color.rgb(0xE8, 0xF0, 0xE0))
    }

    fun setMapStyle(style: Int) { this.style = style }
    fun addMarker(marker: Marker) { markers.add(marker) }
    fun removeMarker(marker: Marker) { markers.remove(marker) }
    fun clearMarkers() { markers.clear() }
    fun addPolyline(polyline: Polyline) { polylines.add(polyline) }
    fun removePolyline(polyline: Polyline) { polylines.remove(polyline) }

    fun setOnCameraMoveStartListener(listener: () -> Unit) { moveStart = listener }
    fun setOnCameraMoveListener(listener: () -> Unit) { move = listener }
    fun setOnCameraMoveFinishedListener(listener: () -> Unit) { moveFinished = listener }

    // The stand-in has no animation: the camera lands at once, whatever the duration.
    private fun moveTo(target: LatLng, newZoom: Float) {
        moveStart?.invoke()
        cameraTargetPosition = target
        zoom = newZoom
        move?.invoke()
        moveFinished?.invoke()
    }

    fun setZoom(zoom: Float, duration: Float) = moveTo(cameraTargetPosition, zoom)

    fun moveCamera(target: LatLng, duration: Float) = moveTo(target, zoom)

    /** Centres the bounds and takes the largest zoom (256 px tiles) at which their span fits the screen bounds. */
    fun moveToCameraBounds(bounds: LatLngBounds, screenBounds: ScreenBounds, integerZoom: Boolean, duration: Float) {
        val ne = bounds.northeast
        val sw = bounds.southwest
        val span = max(ne.latitude - sw.latitude, ne.longitude - sw.longitude)
        val px = minOf(screenBounds.max.x - screenBounds.min.x, screenBounds.max.y - screenBounds.min.y)
        var newZoom = if (span > 0 && px > 0) (ln(px * 360 / (256 * span)) / ln(2.0)).toFloat() else zoom
        if (integerZoom) newZoom = floor(newZoom)
        moveTo(LatLng((ne.latitude + sw.latitude) / 2, (ne.longitude + sw.longitude) / 2), newZoom)
    }
}
