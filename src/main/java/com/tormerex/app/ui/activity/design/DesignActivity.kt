/*
 * Builds the start screen: a scrolling vertical list with one XDeliveryItem per delivery id. Cards
 * are fed from DeliveryViewModel.deliveries, and each new list re-binds every card. The device
 * location is reported to ShareEvents. If the socket connects, each incoming message goes to
 * viewModel.onNotification, which changes the list and so re-binds the cards.
 */
package com.tormerex.app.ui.activity.design

import android.os.Bundle
import android.util.DisplayMetrics
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import app.task.RunnableDispatcher
import com.tormerex.app.core.Enums
import com.tormerex.app.datastore.TokenStore
import com.tormerex.app.events.ShareEvents
import com.tormerex.app.network.WebSocketManager
import com.tormerex.app.ui.fragment.delivery.DeliveryViewModel
import com.tormerex.app.ui.view.XDeliveryItem
import com.tormerex.app.utils.LocationManagerUtil
import kotlinx.coroutines.launch

/**
 * The start: one card per delivery of the model, kept live by the server's notifications.
 */
class DesignActivity : AppCompatActivity() {
    /**
     * Keyed by delivery id, so an update to a known delivery re-binds its existing card instead of
     * adding one. All deliveries whose id is null share the single null-key card. Entries are only
     * ever added.
     */
    private val cards = mutableMapOf<String?, XDeliveryItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        setContentView(ScrollView(this).apply { addView(list) })
        // post() queues the runnable on the view's message queue, so it runs after onCreate
        // returns rather than during it.
        list.post(RunnableDispatcher(1, windowManager, list))

        // The provider scopes the view model to this activity, so it outlives configuration
        // changes along with its list.
        val viewModel = ViewModelProvider(this)[DeliveryViewModel::class.java]
        // A fix with both coordinates updates the shared last location. A missing coordinate
        // reports the GPS as off instead.
        LocationManagerUtil().getUserLocation(this) { lat, lng ->
            if (lat != null && lng != null) ShareEvents.setLastLocation(lat, lng, true) else ShareEvents.setGpsState(false)
        }
        lifecycleScope.launch {
            // A StateFlow gives the current list first and then each new one. Every delivery in it
            // is re-bound, even unchanged ones, and getOrPut adds a card view only the first time
            // an id is seen.
            viewModel.deliveries.collect { deliveries ->
                deliveries.forEach { delivery ->
                    cards.getOrPut(delivery.id) { XDeliveryItem(this@DesignActivity).also { list.addView(it) } }
                        .bind(delivery, viewModel)
                }
            }
        }
        WebSocketManager.subscribe(Enums.NOTIF.CHANNEL.UserMission)
        // Notifications are collected only when connect reports success; otherwise the cards keep
        // whatever the view model already holds.
        if (WebSocketManager.connect(TokenStore(this))) {
            lifecycleScope.launch { WebSocketManager.messages.collect { viewModel.onNotification(it) } }
        }
    }

    companion object {
        /**
         * Sizes the list to the window.
         */
        fun applyWindowLayout(windowManager: WindowManager, layout: LinearLayout) {
            // Fills the metrics with the display's size in pixels.
            val metrics = DisplayMetrics().also { windowManager.defaultDisplay.getMetrics(it) }
            // These are minimums, so the list fills at least the window but can still grow past
            // it.
            layout.minimumWidth = metrics.widthPixels
            layout.minimumHeight = metrics.heightPixels
        }
    }
}
