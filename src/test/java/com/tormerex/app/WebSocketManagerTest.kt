/*
 * Exercises WebSocketManager against WsServer, a MockWebServer on the port of BuildConfig.WS_URL
 * that upgrades queued requests to sockets and records every text frame the client sends. accept()
 * must be called once per expected connection, before it happens, since each queued MockResponse
 * serves one request. The tests cover connecting with a token, sending held and new subscriptions,
 * receiving, pinging when idle, reconnecting after a server close or a drop, and close() ending
 * reconnects. tearDown closes the singleton manager and the server between tests.
 */
package com.tormerex.app

import com.tormerex.app.config.BuildConfig
import com.tormerex.app.datastore.TokenStore
import com.tormerex.app.events.ShareEvents
import com.tormerex.app.network.WebSocketManager
import java.net.URI
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The app's server for tests: a MockWebServer on WS_URL's port that records what each socket receives. */
class WsServer {
    /**
     * Started at construction on WS_URL's port, so the app's configured URL reaches it.
     */
    val server = MockWebServer().apply { start(URI(BuildConfig.WS_URL).port) }
    /**
     * Client frames in arrival order; next() reads from here.
     */
    val received = LinkedBlockingQueue<String>()
    /**
     * Server-side sockets in open order; tests peek or take them to push frames or close.
     */
    val sockets = LinkedBlockingQueue<WebSocket>()

    fun accept() = server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) { sockets.add(webSocket) }
        override fun onMessage(webSocket: WebSocket, text: String) { received.add(text) }
        // Answers the client's close with the same code so the closing handshake completes.
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, null) }
    }))

    /**
     * Waits up to 15 s, longer than the idle ping tested below, and returns null on timeout.
     */
    fun next(): String? = received.poll(15, TimeUnit.SECONDS)
}

@RunWith(RobolectricTestRunner::class)
class WebSocketManagerTest {
    private val tokens = TokenStore(RuntimeEnvironment.getApplication())
    private val ws = WsServer()

    @After
    fun tearDown() {
        WebSocketManager.close()
        ws.server.shutdown()
    }

    /**
     * The exact subscribe frame, spacing included, compared verbatim.
     */
    private fun subscribe(channel: String) = """{ "action": "subscribe", "channel": "$channel" }"""

    @Test
    fun connectsSubscribesReceivesSendsAndPings() {
        // connect returns false with no token store, and with a store that holds no token.
        assertFalse(WebSocketManager.connect(null))
        assertFalse(WebSocketManager.connect(tokens))
        tokens.saveToken("t1")
        ws.accept()
        // Subscribing before any connection only holds the channel; it is sent once the socket
        // opens.
        WebSocketManager.subscribe("a")
        assertTrue(WebSocketManager.connect(tokens))
        // A second connect while connected returns false and opens nothing more.
        assertFalse(WebSocketManager.connect(tokens))
        assertEquals("/ws?token=t1", ws.server.takeRequest().path)
        assertEquals(subscribe("a"), ws.next())
        val socket = ws.sockets.take()
        await { ShareEvents.statusFlow.value.websocketConnected }

        WebSocketManager.subscribe("b")
        assertEquals(subscribe("b"), ws.next())
        WebSocketManager.send("hello")
        assertEquals("hello", ws.next())

        // Collects on IO so the blocking waits don't stall it; the sleep lets the collector start
        // before the frame is sent.
        val incoming = CoroutineScope(Dispatchers.IO).async { WebSocketManager.messages.first() }
        Thread.sleep(200)
        socket.send("""{"type":"x"}""")
        assertEquals("""{"type":"x"}""", runBlocking { incoming.await() })

        // Quiet for over 8 s, it pings.
        assertEquals("""{"action": "ping" }""", ws.next())
    }

    @Test
    fun reconnectsWhenTheServerClosesUntilClosed() {
        tokens.saveToken("t2")
        // Two upgrades: one for the first connection, one for the reconnect after the server
        // closes it.
        ws.accept()
        ws.accept()
        WebSocketManager.subscribe("a")
        WebSocketManager.connect(tokens)
        assertEquals(subscribe("a"), ws.next())
        ws.sockets.take().close(1000, "bye")

        // The reconnect sends the held subscription again.
        assertEquals(subscribe("a"), ws.next())
        assertEquals(listOf("/ws?token=t2", "/ws?token=t2"), List(2) { ws.server.takeRequest().path })
        await { ShareEvents.statusFlow.value.websocketConnected }

        // Dropped with no close, the socket shows as down until the next open, which subscribes
        // only the channels still held.
        WebSocketManager.subscribe("b")
        assertEquals(subscribe("b"), ws.next())
        WebSocketManager.unsubscribe("b")
        // Shutting down the server drops the socket with no close frame.
        ws.server.shutdown()
        await { !ShareEvents.statusFlow.value.websocketConnected }
        // A new server on the same port; the manager reconnects on its own and subscribes only a,
        // as b was unsubscribed.
        val back = WsServer().apply { accept() }
        assertEquals(subscribe("a"), back.next())
        await { ShareEvents.statusFlow.value.websocketConnected }

        WebSocketManager.close()
        Thread.sleep(4000)
        // Four seconds with no new request show that close stops reconnecting.
        assertEquals(1, back.server.requestCount)
        await { !ShareEvents.statusFlow.value.websocketConnected }
        WebSocketManager.send("late")
        assertFalse(WebSocketManager.connect(null))
        // After close, send is dropped and nothing reaches the server within 500 ms.
        assertNull(back.received.poll(500, TimeUnit.MILLISECONDS))
        back.server.shutdown()
    }
}
