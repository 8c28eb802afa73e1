/*
 * Wraps a Neshan MapView in a FrameLayout and drives it in two modes: picking an address under a
 * fixed center pin, and tracking a vehicle along a source-to-destination route. In address mode,
 * the camera-move listener stamps lastCameraMoveTime. A 50 ms main-thread poll compares that stamp
 * with the current time to switch the pin between its moving and idle images, and reports each
 * switch through onUserTouchMapStart and onUserTouchMapEnd. In tracking mode, showLocationsOnMap
 * draws source and destination markers joined by Bézier arcs, and showMarkerWithDirection places
 * or updates a rotated car marker. readyForAddressSelection must run before the poll is useful,
 * because it sets the marker set, the listeners and the lateinit views the poll depends on.
 */
package com.tormerex.app.ui.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.carto.core.ScreenBounds
import com.carto.core.ScreenPos
import com.carto.graphics.Bitmap
import com.carto.graphics.Color
import com.carto.styles.AnimationStyle
import com.carto.styles.AnimationStyleBuilder
import com.carto.styles.AnimationType
import com.carto.styles.BillboardOrientation
import com.carto.styles.LineStyle
import com.carto.styles.LineStyleBuilder
import com.carto.styles.MarkerStyleBuilder
import com.carto.utils.BitmapUtils
import com.tormerex.app.R
import com.tormerex.app.core.dto.LocationDTO
import com.tormerex.app.data.dto.delivery.Delivery2DTO
import com.tormerex.app.datastore.SettingsDataStore
import com.tormerex.app.events.ShareEvents

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlin.math.pow

import org.neshan.common.model.LatLng
import org.neshan.common.model.LatLngBounds
import org.neshan.mapsdk.MapView
import org.neshan.mapsdk.model.Marker
import org.neshan.mapsdk.model.Polyline

/**
 * The layout is inflated into this view, and the map view is then inserted at index 0 of
 * R.id.main. Because it is the first child, it draws beneath the pin and the buttons the layout
 * declares.
 */
class XMapNeshanSimple @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    var deliveryId: String? = null
    /**
     * Set by endMarkerMove to the camera target each time movement settles, so it holds the map
     * point under the pin.
     */
    var centerLatLng: LatLng? = null
    /**
     * Starting Y rotation for the pin animations; each animation's end listener stores it back
     * modulo 360.
     */
    private var currentRotation = 0f
    /**
     * Written by the camera-move listener and read by checkCameraState. It starts at 0, so the
     * first poll sees a huge gap since the last move.
     */
    private var lastCameraMoveTime = 0L
    /**
     * Starts false, so the first poll, where the gap far exceeds 1200 ms, runs endMarkerMove at
     * once: the pin gets its idle image and onUserTouchMapEnd fires.
     */
    private var cameraIdle = false

    /**
     * Index 0 is the pin's idle image, index 1 its moving image and index 2 the bitmap used for
     * markers placed on the map. Every list used here needs at least three entries.
     */
    var markerSourceSet: List<Int> = listOf(
        R.drawable.marker_source,
        R.drawable.marker_source_move,
        R.drawable.marker_source_title
    )
    var markerDestSet: List<Int> = listOf(
        R.drawable.marker_dest,
        R.drawable.marker_dest_move,
        R.drawable.marker_dest_title
    )

    /**
     * Bound to the main looper, so the polling runnable and its checks always run on the UI
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var animSt: AnimationStyle? = null
    private lateinit var noteText: TextView
    private lateinit var myLocationButton: XFontIcon
    lateinit var mapView: MapView
    var carMarker: Marker? = null
    lateinit var centerMarker: ImageView
    /**
     * When false, the camera listeners neither show the pin nor stamp move times, and
     * checkCameraState does nothing.
     */
    var checkMapMove = true
    private var note = "ok"
    /**
     * Replaced by the markerSet argument of readyForAddressSelection. Until then it is the source
     * set.
     */
    var currentMarkerSet: List<Int> = markerSourceSet
    var onUserTouchMapStart: (() -> Unit)? = null
    var onUserTouchMapEnd: (() -> Unit)? = null

    /**
     * Process-wide holder for one MapView. initMap reuses it when it is set, instead of building a
     * new map.
     */
    object NeshanMapCache {
        var mapView: MapView? = null
    }

    /**
     * Inflation must come before findViewById, and centerMarker must be assigned before initMap,
     * which hides it.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.view_xmap_neshan, this, true)
        centerMarker = findViewById(R.id.centerMarker)
        initMap()
    }

    // Polls the camera state every 50 ms while the timer is running
    private val timerRunnable = object : Runnable {
        override fun run() {
            checkCameraState()
            // Reposting after each check keeps the loop alive until stopTimer removes the pending
            // post.
            handler.postDelayed(this, 50)
        }
    }

    /**
     * Each call starts another self-reposting chain. removeCallbacks in stopTimer drops every
     * pending post of this runnable.
     */
    private fun startTimer() {
        handler.post(timerRunnable)
    }

    private fun stopTimer() {
        handler.removeCallbacks(timerRunnable)
    }

    public override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops the poll once the view leaves the window, so the handler stops rescheduling checks
        // against a detached view.
        stopTimer()
    }

    private fun showText(text: String) {
        noteText.text = text
    }

    // Switches the center marker between its idle and moving states based on the time since the last camera move
    private fun checkCameraState() {
        // Example: a move stamped at time T and polled at T+50 gives 50 < 100 while idle, so the
        // pin starts moving. Once movement stops, the first poll past T+1200 settles it. Gaps from
        // 100 to 1200 ms change nothing.
        if (checkMapMove) {
            val currentTime = System.currentTimeMillis()
            val moveDuration =
                currentTime - lastCameraMoveTime
            if (!cameraIdle && moveDuration > 1200) {
                endMarkerMove()
                return
            } else if (cameraIdle && moveDuration < 100) {
                startMarkerMove()
            }
        }
    }

    /**
     * Style 1 and the disabled rotation and location button are applied only to a freshly built
     * map. A cached map keeps whatever settings it already has.
     */
    fun initMap() {
        val applicationContext = context.applicationContext
        val view: MapView
        if (NeshanMapCache.mapView == null) {
            view = MapView(applicationContext)
            view.setMapStyle(1)
            view.settings.setMapRotationEnabled(false)
            view.settings.setMyLocationButtonEnabled(false)
        } else {
            view = NeshanMapCache.mapView!!
        }
        (view.parent as? ViewGroup)?.removeView(view)
        findViewById<ViewGroup>(R.id.main).addView(view, 0)
        mapView = view
        // The pin stays hidden until a camera move listener registered in setupMap makes it
        // visible.
        centerMarker.visibility = View.GONE
        setupZoomButtons()
    }

    fun hideUserLocationIcon() {
        val locationButton: View = findViewById(R.id.myLocationButton)
        locationButton.visibility = View.GONE
    }

    fun hideZoomIcons() {
        val btnZoomIn = findViewById<XFontIcon>(R.id.btnZoomIn)
        val btnZoomOut = findViewById<XFontIcon>(R.id.btnZoomOut)
        // Both buttons come from the inflated layout, so the non-null assertions fail only if
        // those ids are missing from it.
        btnZoomIn!!.visibility = View.GONE
        btnZoomOut!!.visibility = View.GONE
    }

    private fun setupZoomButtons() {
        val btnZoomIn = findViewById<XFontIcon>(R.id.btnZoomIn)
        val btnZoomOut = findViewById<XFontIcon>(R.id.btnZoomOut)

        // Each tap changes zoom by one level with a 0.5 duration. For example, zoom 16 becomes 17.
        btnZoomIn.setOnClickListener {
            val currentZoom = mapView.zoom
            mapView.setZoom(currentZoom + 1, 0.5f)
        }
        btnZoomOut.setOnClickListener {
            val currentZoom = mapView.zoom
            mapView.setZoom(currentZoom - 1, 0.5f)
        }
    }

    /**
     * Prepares address picking: finds the note and location views, pivots the pin, wires the
     * location button, installs camera listeners, starts the poll and finally centers the map.
     */
    fun readyForAddressSelection(
        lat: Double,
        lng: Double,
        markerSet: List<Int>
    ) {
        noteText = findViewById(R.id.noteText)
        myLocationButton = findViewById(R.id.myLocationButton)
        // The pivot sits at the bottom center, so the scale animations grow and shrink the pin
        // from its tip. Before layout the width is 0, so a one-shot listener waits for the first
        // layout and then removes itself.
        if (centerMarker.isLaidOut && !centerMarker.isLayoutRequested) {
            centerMarker.pivotX = centerMarker.width / 2f
            centerMarker.pivotY = centerMarker.height.toFloat()
        } else {
            centerMarker.addOnLayoutChangeListener(object :
                View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View, left: Int, top: Int, right: Int, bottom: Int,
                    oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int,
                ) {
                    v.removeOnLayoutChangeListener(this)
                    centerMarker.pivotX = centerMarker.width / 2f
                    centerMarker.pivotY = centerMarker.height.toFloat()
                }

            })
        }

        myLocationButton.setOnClickListener {
            // Coordinates come from the shared status flow, and null becomes 0.0. A zero latitude
            // or longitude is treated as unknown, and the tap does nothing.
            val currentLat = ShareEvents.statusFlow.value.lat ?: 0.0
            val currentLng = ShareEvents.statusFlow.value.lng ?: 0.0
            if (currentLat != 0.0) {
                if (currentLng != 0.0) {
                    updateAddressLocationWithAnimate(
                        LatLng(
                            currentLat,
                            currentLng
                        )
                    )
                }
            }
        }

        this.currentMarkerSet = markerSet
        setupMap()
        startTimer()

        // Posting delays the work until the map view has been processed by its message queue. The
        // stored location is read on the IO dispatcher, and every map call is switched back to
        // Main.
        mapView.post(Runnable {
            CoroutineScope(Dispatchers.IO).launch {
                val lastLocation = SettingsDataStore.getLastLocationOnce(context)
                withContext(Dispatchers.Main) {
                    mapView.setZoom(16f, 0f)
                    val requested = LatLng(lat, lng)
                    // Falls back to the last stored location, then to a fixed default position
                    val target = if (lat == 0.0 || lng == 0.0) {
                        // Either coordinate being zero counts as missing. For example, (0.0, 51.3)
                        // falls through to the stored location, and if that also has a zero it
                        // falls through to the fixed position.
                        if (lastLocation.lat == 0.0 || lastLocation.lng == 0.0) {
                            LatLng(35.69981412139798, 51.338060599156904)
                        } else {
                            LatLng(lastLocation.lat, lastLocation.lng)
                        }
                    } else {
                        requested
                    }
                    updateAddressLocation(target)
                }
            }
        })

        mapView.viewTreeObserver.addOnGlobalLayoutListener { }
    }

    /**
     * The from point always comes first and is followed by each toLocations entry in order. Any
     * null coordinate or null entry becomes 0.0.
     */
    fun readyForOnlineVehicleTracking(
        deliveryDTO: Delivery2DTO,
        location: LocationDTO?
    ) {
        val list = arrayListOf<LatLng>()
        list.add(LatLng(deliveryDTO.from?.lat ?: 0.0, deliveryDTO.from?.lng ?: 0.0))
        deliveryDTO.toLocations?.forEach {
            list.add(LatLng(it?.lat ?: 0.0, it?.lng ?: 0.0))
        }
        // showLocationsOnMap clears every marker, the car's too, so it runs before the car marker is
        // placed.
        showLocationsOnMap(list)
        // A null location puts the car at (0, 0) with bearing 0.
        showMarkerWithDirection(
            LatLng(
                location?.lat ?: 0.0,
                location?.lng ?: 0.0
            ),
            (location?.bearing ?: 0.0).toFloat()
        )
    }

    /**
     * Rotates about the origin, and createBitmap sizes the result to the rotated bounds. For
     * example, a 100×40 bitmap turned 90° comes back 40×100. Passing true turns on bilinear
     * filtering.
     */
    fun rotateBitmap(bitmap: android.graphics.Bitmap, angle: Float): android.graphics.Bitmap {
        val matrix = Matrix()
        matrix.postRotate(angle)
        return android.graphics.Bitmap.createBitmap(
            bitmap,
            0,
            0,
            bitmap.width,
            bitmap.height,
            matrix,
            true
        )
    }

    /**
     * Places one marker at size 95 using the third image of currentMarkerSet. The horizontal
     * anchor is 0, and the marker is added to the map immediately.
     */
    private fun createMarker(loc: LatLng): Marker {
        AnimationStyleBuilder().run {
            setFadeAnimationType(AnimationType.ANIMATION_TYPE_SMOOTHSTEP)
            setSizeAnimationType(AnimationType.ANIMATION_TYPE_SPRING)
            setPhaseInDuration(0.5f)
            setPhaseOutDuration(0.5f)
            buildStyle()
        }
        val markerBi =
            BitmapFactory.decodeResource(this.resources, currentMarkerSet[2])
        val markerBitmap: Bitmap = BitmapUtils.createBitmapFromAndroidBitmap(markerBi)
        val markerStyleBuilder = MarkerStyleBuilder()
        markerStyleBuilder.setSize(95f)
        markerStyleBuilder.setBitmap(markerBitmap)
        markerStyleBuilder.setAnchorPoint(0f, -0.6f)
        val markerStyle = markerStyleBuilder.buildStyle()
        val marker = Marker(loc, markerStyle)
        mapView.addMarker(marker)
        return marker
    }

    /**
     * A fresh style is built on every read. Color takes red, green, blue and alpha, so alpha 190
     * out of 255 leaves the 2-pixel line partly transparent.
     */
    private val lineStyle: LineStyle
        get() {
            val lineStyleBuilder = LineStyleBuilder()
            lineStyleBuilder.setColor(
                Color(
                    2.toShort(),
                    50.toShort(), 189.toShort(), 190.toShort()
                )
            )
            lineStyleBuilder.setWidth(2f)
            return lineStyleBuilder.buildStyle()
        }

    /**
     * Holds the arcs drawn so far, so showLocationsOnMap can remove them before drawing new ones.
     */
    private val arcPolylines: MutableList<Polyline> = ArrayList()
    /**
     * Builds a quadratic Bézier in raw degrees with 121 points, because steps 0 through 120 are
     * both inclusive. Example: start (0, 0), end (0, 1) and curvature 0.15 give control point
     * (0.15, 0.5). At t = 0.5 the latitude is 2·0.5·0.5·0.15 = 0.075, half the control offset.
     */
    fun drawAccurateArc(
        startLatLng: LatLng,
        endLatLng: LatLng,
        curvature: Double = 0.15,
    ) {
        val points = ArrayList<LatLng>()
        val steps = 120

        val midLat = (startLatLng.latitude + endLatLng.latitude) / 2.0
        val midLng = (startLatLng.longitude + endLatLng.longitude) / 2.0

        // Control point shifted perpendicular to the segment by the curvature factor
        val controlLat = midLat + curvature * (endLatLng.longitude - startLatLng.longitude)
        val controlLng = midLng - curvature * (endLatLng.latitude - startLatLng.latitude)

        for (i in 0..steps) {
            val t = i.toDouble() / steps
            val oneMinusT = 1 - t

            // Quadratic Bézier interpolation
            val latitude =
                oneMinusT.pow(2.0) * startLatLng.latitude + 2 * oneMinusT * t * controlLat + t.pow(
                    2.0
                ) * endLatLng.latitude
            val longitude =
                oneMinusT.pow(2.0) * startLatLng.longitude + 2 * oneMinusT * t * controlLng + t.pow(
                    2.0
                ) * endLatLng.longitude

            points.add(LatLng(latitude, longitude))
        }

        val polyline = Polyline(points, lineStyle)
        mapView.addPolyline(polyline)
        arcPolylines.add(polyline)
    }

    fun showLocationsOnMap(locations: List<LatLng>) {
        // An empty list returns before clearing, so markers and arcs already on the map stay in
        // place.
        if (locations.isEmpty()) return

        mapView.clearMarkers()
        // The car marker went with the others, so the next vehicle update creates it again.
        carMarker = null
        // The arcs of an earlier call are removed too.
        arcPolylines.forEach { mapView.removePolyline(it) }
        arcPolylines.clear()

        // One animation style is shared by the source and destination styles.
        val anim = AnimationStyleBuilder().run {
            setFadeAnimationType(
                AnimationType.ANIMATION_TYPE_SMOOTHSTEP
            )
            setSizeAnimationType(AnimationType.ANIMATION_TYPE_SPRING)
            setPhaseInDuration(0.5f)
            setPhaseOutDuration(0.5f)
            buildStyle()
        }

        val sourceMarkerBi = BitmapFactory.decodeResource(this.resources, markerSourceSet[2])
        val destinationMarkerBi = BitmapFactory.decodeResource(this.resources, markerDestSet[2])
        val sourceMarkerBitmap = BitmapUtils.createBitmapFromAndroidBitmap(sourceMarkerBi)
        val destinationMarkerBitmap = BitmapUtils.createBitmapFromAndroidBitmap(destinationMarkerBi)

        val sourceMarkerStyleBuilder = MarkerStyleBuilder().apply {
            setSize(85f)
            setBitmap(sourceMarkerBitmap)
            setAnchorPoint(0f, -0.6f)
            setAnimationStyle(anim)
        }

        val destinationMarkerStyleBuilder = MarkerStyleBuilder().apply {
            setSize(85f)
            setBitmap(destinationMarkerBitmap)
            setAnchorPoint(0f, -0.6f)
            setAnimationStyle(anim)
        }

        val sourceMarkerStyle = sourceMarkerStyleBuilder.buildStyle()
        val destinationMarkerStyle = destinationMarkerStyleBuilder.buildStyle()

        var prevLocation: LatLng? = null
        // Each location after the first is joined to the one before it by an arc of curvature 0.3.
        // For example, three locations give three markers and two arcs.
        locations.forEachIndexed { index, location ->
            // The first location is the source, the rest are destinations
            val markerStyle =
                if (index == 0) sourceMarkerStyle else destinationMarkerStyle

            val marker = Marker(location, markerStyle)
            mapView.addMarker(marker)

            if (prevLocation != null) {
                drawAccurateArc(prevLocation!!, location, 0.3)
            }

            prevLocation = location
        }

        // The camera box is the min and max of all coordinates. A single location gives a box of
        // zero size.
        val minLat = locations.minOf { it.latitude }
        val maxLat = locations.maxOf { it.latitude }
        val minLng = locations.minOf { it.longitude }
        val maxLng = locations.maxOf { it.longitude }
        val northeast = LatLng(maxLat, maxLng)
        val southwest = LatLng(minLat, minLng)
        val bounds = LatLngBounds(northeast, southwest)

        // Fit the bounds to the full size of the map view
        val screenBounds = ScreenBounds(
            ScreenPos(0f, 0f),
            ScreenPos(mapView.width.toFloat(), mapView.height.toFloat())
        )

        mapView.moveToCameraBounds(bounds, screenBounds, true, 1.0f)
    }

    /**
     * The first call builds the car marker. Later calls replace its style with a freshly rotated
     * bitmap and move it, and only the first build carries the fade and spring animation style.
     */
    fun showMarkerWithDirection(latLng: LatLng, angle: Float) {
        if (carMarker == null) {
            val animationStyle = AnimationStyleBuilder().run {
                setFadeAnimationType(
                    AnimationType.ANIMATION_TYPE_SMOOTHSTEP
                )
                setSizeAnimationType(AnimationType.ANIMATION_TYPE_SPRING)
                setPhaseInDuration(0.5f)
                setPhaseOutDuration(0.5f)
                buildStyle()
            }
            val marker = Marker(
                latLng,
                MarkerStyleBuilder().apply {
                    setSize(40f)
                    setAnchorPoint(0f, 0f)
                    setAnimationStyle(animationStyle)
                    // Ground orientation lays the marker flat on the map instead of facing the
                    // screen.
                    setOrientationMode(BillboardOrientation.BILLBOARD_ORIENTATION_GROUND)
                    setBitmap(
                        BitmapUtils.createBitmapFromAndroidBitmap(
                            org.neshan.mapsdk.internal.utils.BitmapUtils.rotate(
                                BitmapFactory.decodeResource(
                                    this@XMapNeshanSimple.resources,
                                    R.drawable.marker_taxi_3,
                                ), angle
                            )
                        )
                    )
                }.buildStyle()
            )

            mapView.addMarker(marker)
            carMarker = marker
        } else {
            carMarker?.setStyle(MarkerStyleBuilder().apply {
                setSize(40f)
                setAnchorPoint(0f, 0f)
                setOrientationMode(BillboardOrientation.BILLBOARD_ORIENTATION_GROUND)
                setBitmap(
                    BitmapUtils.createBitmapFromAndroidBitmap(
                        org.neshan.mapsdk.internal.utils.BitmapUtils.rotate(
                            BitmapFactory.decodeResource(
                                this@XMapNeshanSimple.resources,
                                R.drawable.marker_taxi_3,
                            ), angle
                        )
                    )
                )
            }.buildStyle())
            carMarker?.setLatLng(latLng)
        }

        // The camera follows the car on every update with duration 1, unlike the 0 used by
        // updateAddressLocation.
        mapView.moveCamera(latLng, 1F)
    }

    /**
     * Tracks the nearby-vehicle markers so the next call to showNearestVehicles can remove exactly
     * these.
     */
    private val driverMarkers: MutableList<Marker> = ArrayList()
    fun showNearestVehicles(locations: List<LocationDTO>) {
        // An empty list leaves the previous vehicles on the map. Otherwise the old ones are
        // removed, and every new marker shares one size-18 style.
        if (locations.isNotEmpty()) {
            // Remove the previously shown vehicles
            driverMarkers.forEach {
                mapView.removeMarker(it)
            }
            driverMarkers.clear()

            val animationStyle = AnimationStyleBuilder().run {
                setFadeAnimationType(AnimationType.ANIMATION_TYPE_SMOOTHSTEP)
                setSizeAnimationType(AnimationType.ANIMATION_TYPE_SPRING)
                setPhaseInDuration(0.5f)
                setPhaseOutDuration(0.5f)
                buildStyle()
            }

            val markerBitmap = BitmapUtils.createBitmapFromAndroidBitmap(
                BitmapFactory.decodeResource(this.resources, R.drawable.car_taxi_2)
            )

            val markerStyle = MarkerStyleBuilder().apply {
                setSize(18f)
                setBitmap(markerBitmap)
                setAnchorPoint(0f, 0f)
                setAnimationStyle(animationStyle)
            }.buildStyle()

            for (location in locations) {
                val marker = Marker(LatLng(location.lat, location.lng), markerStyle)

                mapView.addMarker(marker)
                driverMarkers.add(marker)
            }
        }
    }

    fun updateAddressLocation(addr: LatLng) {
        // Jumps with duration 0, while updateAddressLocationWithAnimate passes 1.
        mapView.moveCamera(addr, 0.0f)
    }

    fun updateAddressLocationWithAnimate(addr: LatLng) {
        mapView.moveCamera(addr, 1f)
    }

    fun updateVehicleTracking(location: LocationDTO?) {
        // Null or missing fields become 0.0, the same as in readyForOnlineVehicleTracking.
        showMarkerWithDirection(
            LatLng(
                location?.lat ?: 0.0,
                location?.lng ?: 0.0
            ),
            (location?.bearing ?: 0.0).toFloat()
        )
    }

    private fun dpToPx(dp: Int): Int {
        // The result is truncated toward zero. For example, 10 dp at density 2.75 gives 27 px.
        return (dp * resources.displayMetrics.density).toInt()
    }

    /**
     * cameraIdle is cleared first, so the next poll does not start this again. The rotation begins
     * and ends at the same value, and the scale runs 0.8→1.3→1.0 on X and 0.5→1.4→1.0 on Y over
     * 300 ms.
     */
    private fun startMarkerMove() {
        cameraIdle = false
        val startRotation = currentRotation
        val endRotation = startRotation - 0f
        val rotateAnim = ObjectAnimator.ofFloat(
            centerMarker,
            View.ROTATION_Y,
            startRotation,
            endRotation
        )
        val scaleX = ObjectAnimator.ofFloat(
            centerMarker,
            View.SCALE_X,
            0.8f,
            1.3f,
            1.0f
        )

        val scaleY = ObjectAnimator.ofFloat(
            centerMarker,
            View.SCALE_Y,
            0.5f,
            1.4f,
            1.0f
        )

        val animSet = AnimatorSet()
        animSet.playTogether(rotateAnim, scaleX, scaleY)
        animSet.duration = 300
        animSet.interpolator =
            AccelerateDecelerateInterpolator()
        animSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                currentRotation = endRotation % 360
            }
        })

        animSet.start()
        // The moving image is set as the animation starts, not when it ends.
        centerMarker.setImageResource(currentMarkerSet[1])
        onUserTouchMapStart?.invoke()
    }

    /**
     * Marks the camera idle and plays a 400 ms squash, 1.1→0.7→1 on X and 1.3→0.5→1 on Y. It then
     * records the camera target, shows the idle image and notifies onUserTouchMapEnd.
     */
    private fun endMarkerMove() {
        cameraIdle = true

        val startRotation = currentRotation
        val endRotation = currentRotation + 0f
        val rotateAnim = ObjectAnimator.ofFloat(
            centerMarker,
            View.ROTATION_Y,
            startRotation,
            endRotation
        )
        val scaleX = ObjectAnimator.ofFloat(
            centerMarker,
            View.SCALE_X,
            1.1f,
            0.7f,
            1f
        )
        val scaleY = ObjectAnimator.ofFloat(
            centerMarker,
            View.SCALE_Y,
            1.3f,
            0.5f,
            1f
        )

        val animSet = AnimatorSet()
        animSet.playTogether(rotateAnim, scaleX, scaleY)
        animSet.duration = 400
        animSet.interpolator =
            AccelerateDecelerateInterpolator()
        animSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                currentRotation = endRotation % 360
                centerMarker.post(Runnable {
                    centerLatLng
                })
            }
        })
        animSet.start()
        // Read right after the animation starts, so the value is the camera target at the moment
        // the poll judged movement over.
        centerLatLng = mapView.cameraTargetPosition

        centerMarker.setImageResource(currentMarkerSet[0])
        onUserTouchMapEnd?.invoke()
    }

    /**
     * Both listeners show the pin through View.post, which runs the change on the UI thread. Only
     * the per-move listener stamps lastCameraMoveTime, and that stamp is what the poll compares
     * against.
     */
    private fun setupMap() {
        mapView.setOnCameraMoveListener {
            if (checkMapMove) {
                centerMarker.post(Runnable {
                    centerMarker.visibility = View.VISIBLE
                })
                lastCameraMoveTime = System.currentTimeMillis()
            }
        }
        mapView.setOnCameraMoveStartListener {
            if (checkMapMove) {
                centerMarker.post(Runnable {
                    centerMarker.visibility = View.VISIBLE
                })
            }
        }
        mapView.setOnCameraMoveFinishedListener { }
    }

}
