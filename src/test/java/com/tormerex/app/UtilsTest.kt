/*
 * Tests utility classes in isolation under Robolectric: LocationManagerUtil's permission request,
 * provider check, one-shot fix and stored last location; SoundUtil's beeps; the ShareEvents event
 * stream and status flow; and PlateUtil's plate parsing. The location test drives a shadow
 * LocationManager and lets real time pass, since the utility receives its fix asynchronously. The
 * sound test installs a MediaPlayer create listener that records each shadow player and checks
 * that players never overlap. ShareEvents is global, so its status is cleared before values are
 * compared.
 */
package com.tormerex.app

import android.Manifest
import android.app.Activity
import android.location.Location
import android.location.LocationManager
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import androidx.fragment.app.FragmentActivity
import com.tormerex.app.core.dto.LocationDTO
import com.tormerex.app.data.dto.profile.ProfileDTO
import com.tormerex.app.datastore.SettingsDataStore
import com.tormerex.app.events.ShareEvents
import com.tormerex.app.events.ShareEvents.SystemStatus
import com.tormerex.app.utils.LocationManagerUtil
import com.tormerex.app.utils.PlateUtil
import com.tormerex.app.utils.SoundUtil
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class UtilsTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val locationManager = activity.getSystemService(LocationManager::class.java)

    /**
     * The bearing of 30 is checked later as the stored LocationDTO's 30.0.
     */
    private fun fix(lat: Double, lng: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat
        longitude = lng
        bearing = 30f
    }

    @Test
    fun userLocation() {
        val results = mutableListOf<Pair<Double?, Double?>>()
        val util = LocationManagerUtil()
        // Without the permission the util asks for it with request code 1001 and reports null,
        // null.
        util.getUserLocation(activity) { lat, lng -> results += lat to lng }
        assertEquals(1001, shadowOf(activity).lastRequestedPermission.requestCode)

        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Permission granted but GPS off: null, null again, without waiting for a fix.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        util.getUserLocation(activity) { lat, lng -> results += lat to lng }
        assertEquals(listOf<Pair<Double?, Double?>>(null to null, null to null), results)

        // Play services don't run here: the first LocationManager fix, once.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // With the provider on, the listener takes only the first fix; the second, 100 ms later,
        // adds nothing.
        util.getUserLocation(activity) { lat, lng -> results += lat to lng }
        shadowOf(locationManager).simulateLocation(fix(35.7, 51.4))
        pass(100)
        shadowOf(locationManager).simulateLocation(fix(35.8, 51.5))
        pass(100)
        // drop(2) skips the two null results from above.
        assertEquals(35.7 to 51.4, results.drop(2).single())

        // A screen closed before any fix takes its listener away with it.
        val screen = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        // Registered on a FragmentActivity, the listener follows that screen's lifecycle and is
        // removed on destroy, before any fix arrives.
        util.getUserLocation(screen.get()) { lat, lng -> results += lat to lng }
        val screenLocations = shadowOf(screen.get().getSystemService(LocationManager::class.java))
        assertEquals(1, screenLocations.locationUpdateListeners.size)
        screen.destroy()
        assertEquals(0, screenLocations.locationUpdateListeners.size)

        // The fused branch's fix becomes the stored last location.
        runBlocking { util.updateUserLocation(activity, fix(35.9, 51.6)) }
        assertEquals(LocationDTO(35.9, 51.6, 30.0), runBlocking { SettingsDataStore.getLastLocationOnce(activity) })
    }

    @Test
    fun beepsPlayInTurnOnTheAlarmStream() {
        val players = mutableListOf<ShadowMediaPlayer>()
        // Each media item reports 100 ms duration and no preparation delay, so every beep ends
        // well within the 500 ms that play lets pass.
        ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(100, 0) }
        ShadowMediaPlayer.setCreateListener { _: MediaPlayer, shadow: ShadowMediaPlayer ->
            // One player at a time: the one before has been released.
            assertTrue(players.all { it.state == ShadowMediaPlayer.State.END })
            players += shadow
        }
        // Plays raw id 11 and then, when second is given, that id; pass(500) lets playback finish.
        fun play(second: Int?) = SoundUtil().playCustomBeep(11, second, context = activity).also { pass(500) }
        // The data source each player should get: a resource URI built from the package and the
        // id.
        fun source(id: Int) = DataSource.toDataSource(activity, Uri.parse("android.resource://com.tormerex.app/$id"))

        play(12)
        assertEquals(listOf(source(11), source(12)), players.map { it.dataSource })
        // The second player uses the alarm usage and has been released by the end.
        assertEquals(AudioAttributes.USAGE_ALARM, players[1].audioAttributes.usage)
        assertEquals(ShadowMediaPlayer.State.END, players[1].state)
        play(null)
        play(0)
        // Null and 0 each give one beep only, so two more players make four.
        assertEquals(4, players.size)
    }

    @Test
    fun shareEvents() = runBlocking {
        // UNDISPATCHED starts collecting before trySend, so the event is not missed.
        val event = async(start = CoroutineStart.UNDISPATCHED) { ShareEvents.events.first() }
        ShareEvents.trySend("ping")
        assertEquals("ping", event.await())

        // Clears state left by other tests so the checks start from nulls and false flags.
        ShareEvents.clearDataOnLogout()
        ShareEvents.setGpsState(true)
        assertEquals(SystemStatus(null, null, websocketConnected = false, gpsEnable = true), ShareEvents.statusFlow.value)
        ShareEvents.setWebSocketState(true)
        // The third argument sets gpsEnable, overriding the true set just before.
        ShareEvents.setLastLocation(1.0, 2.0, false)
        assertEquals(SystemStatus(1.0, 2.0, websocketConnected = true, gpsEnable = false), ShareEvents.statusFlow.value)
        ShareEvents.setProfile(ProfileDTO("driver"))
        // Resets both the profile and the whole status, the websocket flag included.
        ShareEvents.clearDataOnLogout()
        assertNull(ShareEvents.profileInfo.value)
        assertEquals(SystemStatus(null, null, websocketConnected = false, gpsEnable = false), ShareEvents.statusFlow.value)
    }

    @Test
    fun parsePlate() {
        val parts = PlateUtil.Companion.PlateParts("12", "ب", "345", "67")
        assertEquals(parts, PlateUtil.parsePlate("12ب345[67]"))
        // The reversed order with spaces gives the same parts.
        assertEquals(parts, PlateUtil.parsePlate("[67] 345 ب 12"))
        // Each input breaks the form once: no brackets, no letter, a two-digit middle group, a
        // one-digit first group; each must give null.
        listOf("12ب345 67", "12 345 [67]", "12ب34[67]", "1ب345[67]").forEach { assertNull(it, PlateUtil.parsePlate(it)) }
    }
}
