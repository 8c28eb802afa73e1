package com.tormerex.app

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.tormerex.app.datastore.TokenStore
import com.tormerex.app.ui.activity.design.DesignActivity
import com.tormerex.app.ui.view.XMapNeshanSimple
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start under Robolectric, its host here (see README): not a test, surefire runs it only when
 * named (-Dtest=AppRun). Stores -Dtoken as the signed-in user's token, grants the location permission,
 * feeds the GPS fix -Dgps=lat,lng if given, starts DesignActivity and runs for -Dseconds (0: until stopped),
 * printing the visible texts (and each map's car) whenever they change and saving target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRun {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        System.getProperty("token")?.takeIf { it.isNotEmpty() }?.let { TokenStore(app).saveToken(it) }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = Robolectric.buildActivity(DesignActivity::class.java).setup().get()
        System.getProperty("gps")?.split(",")?.let { (lat, lng) ->
            shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
                Location(LocationManager.GPS_PROVIDER).apply { latitude = lat.toDouble(); longitude = lng.toDouble() })
        }
        val seconds = System.getProperty("seconds", "0").toLong()
        val end = System.currentTimeMillis() + seconds * 1000
        var shown = ""
        while (seconds == 0L || System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            val root = activity.window.decorView
            val screen = describe(root).joinToString(" | ")
            if (screen != shown) {
                shown = screen
                println("screen: $screen")
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            Thread.sleep(100)
        }
    }

    private fun describe(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is XMapNeshanSimple -> listOf("[map: car at ${view.carMarker?.takeIf { it in view.mapView.markers }?.position}" +
            ", ${view.mapView.polylines.size} arcs]")
        view is TextView -> listOfNotNull(view.text.toString().takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { describe(view.getChildAt(it)) }
        else -> emptyList()
    }
}
