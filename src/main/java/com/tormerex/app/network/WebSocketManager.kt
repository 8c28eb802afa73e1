/*
 * Keeps one token-authenticated OkHttp WebSocket and republishes each incoming text frame on
 * messages. When the socket opens, the listener resubscribes stored channels, starts an idle ping
 * loop and reports state to ShareEvents. An unexpected close or failure starts a retry loop that
 * calls connect every three seconds until onOpen cancels it, while close ends that cycle and
 * forgets the token and the subscriptions.
 */
package com.tormerex.app.network

import android.util.Log

import com.tormerex.app.config.AppConfig
import com.tormerex.app.config.RetrofitClient
import com.tormerex.app.datastore.TokenStore
import com.tormerex.app.events.ShareEvents

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

object WebSocketManager {

    private var token: String? = null

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var webSocket: WebSocket? = null

    // Request to open
    private var isInit: Boolean = false

    private var isConnected: Boolean = false
    private var isManualClose: Boolean = false
    private var retryJob: Job? = null
    private var pingJob: Job? = null

    /**
     * Maps a channel name to its number of current subscribers; keys outlive a disconnect and are
     * sent again on open.
     */
    private val subscriptions = ConcurrentHashMap<String, Int>()
    private val reconnectDelay = 5000L //5 seconds
    private val _messages = MutableSharedFlow<String>(replay = 0, extraBufferCapacity = 100)
    val messages: SharedFlow<String> = _messages

    fun connect(tokenStore: TokenStore?): Boolean {

        // Returns false when no token can be found or a connect is already under way; because the
        // token is cached, retries can pass null.
        if (tokenStore == null && token == null)
            return false
        if (token == null)
            token = tokenStore?.getToken()
        Log.i("WebSocketManager-->", "connect $token")
        // isInit blocks a second socket; only onClosed, onFailure, scheduleReconnect and close
        // clear it.
        if (token == null || isInit)
            return false
        isInit = true
        val cookieJar = RetrofitClient.SimpleCookieJar()


        val client = OkHttpClient.Builder().apply {

            cookieJar(cookieJar)

            connectTimeout(20, unit = TimeUnit.SECONDS)
            // Zero read and write timeouts mean no timeout for this long-lived socket, while
            // pingInterval makes OkHttp send protocol pings every 30 seconds.
            readTimeout(timeout = 0L, unit = TimeUnit.MILLISECONDS)
            writeTimeout(0L, unit = TimeUnit.MILLISECONDS)
            pingInterval(30, unit = TimeUnit.SECONDS)
        }.build()
        isManualClose = false


        val request = Request.Builder().apply {
            url("${AppConfig.WS_URL}?token=$token")
        }.build()

        isConnected = false
        // Counts drop to 0 here because onOpen calls subscribe for every key, which adds one and
        // sends the request, so a channel at 3 is at 1 after reconnecting.
        subscriptions.forEach {
            subscriptions[it.key] = 0
        }

        val listener: WebSocketListener = object : WebSocketListener() {
            override fun onOpen(ws: WebSocket, response: Response) {
                Log.i("WebSocketManager-->", "onOpen")
                isConnected = true

                subscriptions.forEach {
                    subscribe(it.key)
                }

                // A successful open ends the retry loop started by scheduleReconnect.
                retryJob?.cancel()
                startPingLoop()

                ShareEvents.setWebSocketState(true)
            }

            override fun onMessage(ws: WebSocket, text: String) {
                Log.i("WebSocketManager-->", "onMessage")
                Log.i("WebSocketManager-->", text)
                _messages.tryEmit(text)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                println("\uD83D\uDFE1 Closing: $code - $reason")
                // Answering the server's close frame completes the closing handshake, so onClosed
                // follows.
                webSocket.close(code, reason)

            }

            override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                Log.i("WebSocketManager-->", "onClosed")
                Log.i("WebSocketManager-->", reason)
                isInit = false
                isConnected = false
                // close() sets isManualClose first, so only unexpected closes trigger a reconnect.
                if (!isManualClose)
                    scheduleReconnect()
                ShareEvents.setWebSocketState(false)
            }

            override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                Log.i("WebSocketManager-->", "onFailure")

                Log.i("WebSocketManager-->", response?.message ?: "")
                isInit = false
                isConnected = false
                if (!isManualClose)
                    scheduleReconnect()
                ShareEvents.setWebSocketState(false)
            }
        }


        webSocket = client.newWebSocket(request, listener)
        return true
    }


    /**
     * Subscribing while disconnected still records the channel, so onOpen sends it once the socket
     * opens.
     */
    @Synchronized
    fun subscribe(channel: String) {
        Log.i("WebSocketManager-->", "subscribe : $channel")
        var count = subscriptions[channel]
        if (count == null)
            count = 0
        subscriptions[channel] = count + 1

        sendSubscribe(channel)
    }

    @Synchronized
    fun unsubscribe(channel: String) {
        var count = subscriptions[channel]
        if (count == null)
            count = 0
        // Only the local count changes. No message is sent to the server. A channel whose count
        // falls to zero is dropped, so a reconnect does not subscribe it again.
        subscriptions[channel] = count - 1
        // Example: a count of 2 becomes 1 and stays; a count of 1, or an unknown channel that
        // would reach -1, is removed.
        if (count <= 1) subscriptions.remove(channel)



    }

    private fun sendSubscribe(channel: String) {
        val json = """{ "action": "subscribe", "channel": "$channel" }"""
        Log.i("WebSocketManager-->", "sendSubscribe : $json")
        webSocket?.send(json)

        // Any outgoing frame resets the idle clock that startPingLoop checks.
        lastSentTime = System.currentTimeMillis()

    }

    fun send(message: String) {
        // Messages sent while disconnected are not queued; they are only printed and dropped.
        if (isConnected) {
            webSocket?.send(message)
            lastSentTime = System.currentTimeMillis()
        } else
            println("\u26A0\uFE0F Cannot send, not connected")
    }

    fun close() {
        isManualClose = true
        retryJob?.cancel()
        isInit = false
        webSocket?.close(1000, "Closed by user")
        isConnected = false
        subscriptions.clear()
        token = null
        pingJob?.cancel()

    }

    private var lastSentTime = System.currentTimeMillis()
    private val PING_INTERVAL_MS = 8000L

    /**
     * Checks once a second and sends an application ping only after more than 8000 ms without an
     * outgoing frame, so a busy socket sends none.
     */
    private fun startPingLoop() {
        pingJob?.cancel()
        pingJob = scope.launch {
            while (true) {

                delay(1000)
                if (!isConnected)
                    continue
                val now = System.currentTimeMillis()
                if (now - lastSentTime > PING_INTERVAL_MS) {
                    webSocket?.send("{\"action\": \"ping\" }")
                    lastSentTime = System.currentTimeMillis()
                    Log.i("WebSocketManager-->", "Ping sent")

                }


            }
        }
    }

    private fun scheduleReconnect() {
        retryJob?.cancel()
        isInit = false
        // Later iterations do nothing while isInit is set or no token exists, until a close or
        // failure clears isInit again.
        retryJob = scope.launch {
            while (true) {
                connect(null)
                delay(3_000)
            }
        }
    }
}
