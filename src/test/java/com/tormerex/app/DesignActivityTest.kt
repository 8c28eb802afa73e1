/*
 * Drives DesignActivity under Robolectric against a local WebSocket server (WsServer) to check
 * that, with a saved token and location permission, the screen connects, subscribes to the
 * user-mission channel and turns pushed delivery frames into XDeliveryItem cards and car markers.
 * Each test builds the activity through start(), pushes JSON frames through the first socket the
 * server accepted, and drives the main looper with await or pass from TestData. WebSocketManager
 * and ShareEvents are process-wide objects, so tearDown closes the client, stops the server and
 * clears the shared map items and status, or the next test would see this one's connection and
 * deliveries.
 */
package com.tormerex.app

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import com.google.gson.Gson
import com.tormerex.app.data.dto.delivery.Delivery2DTO
import com.tormerex.app.datastore.TokenStore
import com.tormerex.app.events.ShareEvents
import com.tormerex.app.network.WebSocketManager
import com.tormerex.app.ui.activity.design.DesignActivity
import com.tormerex.app.ui.view.XDeliveryItem
import com.tormerex.app.ui.view.XMapNeshanSimple
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.neshan.common.model.LatLng
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DesignActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A new WsServer per test instance, started at once on the fixed port from WS_URL and shut
     * down in tearDown.
     */
    private val ws = WsServer()

    @After
    fun tearDown() {
        WebSocketManager.close()
        ws.server.shutdown()
        ShareEvents.onlineMapItems.clear()
        ShareEvents.clearDataOnLogout()
    }

    /**
     * Returns the card list, found as the first child of the ScrollView that is the content view's
     * first child; setup() takes the activity through its start-up lifecycle before the views are
     * read.
     */
    private fun start(): LinearLayout {
        val activity = Robolectric.buildActivity(DesignActivity::class.java).setup().get()
        return (activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ScrollView).getChildAt(0) as LinearLayout
    }

    /**
     * peek() reads the first accepted socket without removing it, so the `!!` fails if no socket
     * has opened yet; the frame carries the type, the delivery id and the delivery serialised by
     * Gson.
     */
    private fun push(type: String, delivery: Delivery2DTO) =
        ws.sockets.peek()!!.send("""{"type":"$type","id":"${delivery.id}","delivery":${Gson().toJson(delivery)}}""")

    /**
     * Casts every child, so this throws if the list ever holds a view other than an XDeliveryItem.
     */
    private fun cards(list: LinearLayout) = (0 until list.childCount).map { list.getChildAt(it) as XDeliveryItem }
    /**
     * Null when the card's map container has no child yet.
     */
    private fun mapOf(card: XDeliveryItem) = card.findViewById<ViewGroup>(R.id.xMapNeshanContainer).getChildAt(0) as XMapNeshanSimple?

    @Test
    fun startsConnectsAndFollowsNotifications() {
        // Must be saved before start(); it comes back as the token query parameter checked below.
        TokenStore(app).saveToken("t1")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Queues one upgrade response, so the activity's first connect gets a socket.
        ws.accept()
        val list = start()
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 35.7; longitude = 51.4 })
        // Waits for both the fix to reach statusFlow and the list to take its minimum height,
        // which must equal the full display height.
        await { ShareEvents.statusFlow.value.lat == 35.7 && list.minimumHeight > 0 }
        assertEquals(51.4, ShareEvents.statusFlow.value.lng)
        assertEquals(app.resources.displayMetrics.heightPixels, list.minimumHeight)
        // The first recorded request is the WebSocket upgrade.
        assertEquals("/ws?token=t1", ws.server.takeRequest().path)
        // The first frame the client sends is this subscription, compared with its exact spacing.
        assertEquals("""{ "action": "subscribe", "channel": "user-mission" }""", ws.next())

        // A start notification with no driver adds one card.
        push("delivery-start", delivery("d1", "finddr", null))
        await { list.childCount == 1 }
        val first = cards(list)[0]
        // Accepting the same id updates that card in place, as assertSame checks, and adds one map
        // item.
        push("delivery-accepted", delivery("d1", "run"))
        await { ShareEvents.onlineMapItems.size == 1 }
        assertSame(first, cards(list).single())
        // A new id sent as delivery-updated adds a second card and a second map item.
        push("delivery-updated", delivery("d2", "run"))
        await { ShareEvents.onlineMapItems.size == 2 }
        assertEquals(2, list.childCount)

        ws.sockets.peek()!!.send("""{"type":"dr-loc","id":"d1","location":{"lat":35.72,"lng":51.37,"bearing":45}}""")
        // Only d1's car moves; d2's car stays at the driver location from TestData, 35.71, 51.35.
        await { mapOf(first)!!.carMarker!!.position == LatLng(35.72, 51.37) }
        assertEquals(LatLng(35.71, 51.35), mapOf(cards(list)[1])!!.carMarker!!.position)

        // Another type, or none, changes nothing.
        ws.sockets.peek()!!.send("""{"type":"other","id":"d3","delivery":{"id":"d3"}}""")
        ws.sockets.peek()!!.send("""{"id":"d4","delivery":{"id":"d4"}}""")
        // Nothing to await here, so half a second of real time runs to let any wrong handling
        // show.
        pass(500)
        assertEquals(2, list.childCount)
    }

    @Test
    fun withoutATokenTheScreenIsEmptyAndNothingConnects() {
        // No token is saved in this test, so there is nothing to connect with.
        val list = start()
        pass(500)
        assertEquals(0, list.childCount)
        // A request count of 0 shows no upgrade was ever tried.
        assertEquals(0, ws.server.requestCount)
        assertEquals(false, ShareEvents.statusFlow.value.gpsEnable)
    }
}
