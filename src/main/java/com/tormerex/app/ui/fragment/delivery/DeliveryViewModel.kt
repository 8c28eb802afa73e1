package com.tormerex.app.ui.fragment.delivery

import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.tormerex.app.core.Enums.NOTIF
import com.tormerex.app.core.dto.LocationDTO
import com.tormerex.app.data.dto.delivery.Delivery2DTO
import com.tormerex.app.events.ShareEvents
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The deliveries the screen shows, kept up to date by the server's notifications.
 */
class DeliveryViewModel : ViewModel() {
    private val gson = Gson()
    private val _deliveries = MutableStateFlow<List<Delivery2DTO>>(emptyList())
    val deliveries: StateFlow<List<Delivery2DTO>> = _deliveries

    /**
     * A delivery notification replaces the delivery of the same id, or adds it. A driver location
     * moves the car on each online map of that delivery. Other types change nothing.
     */
    fun onNotification(text: String) {
        val json = JsonParser.parseString(text).asJsonObject
        when (json.get(NOTIF.KEYS.Type)?.asString) {
            NOTIF.TYPE.DriverLocationUpdated -> {
                val id = json.get(NOTIF.KEYS.Id)?.asString
                val location = gson.fromJson(json.get("location"), LocationDTO::class.java)
                ShareEvents.onlineMapItems.filter { it.deliveryId == id }.forEach { it.updateVehicleTracking(location) }
            }
            in DELIVERY_TYPES -> {
                val delivery = gson.fromJson(json.get("delivery"), Delivery2DTO::class.java)
                val list = _deliveries.value
                _deliveries.value = if (list.any { it.id == delivery.id }) {
                    list.map { if (it.id == delivery.id) delivery else it }
                } else {
                    list + delivery
                }
            }
        }
    }

    companion object {
        private val DELIVERY_TYPES = setOf(
            NOTIF.TYPE.DeliveryCreated, NOTIF.TYPE.DeliveryUpdated, NOTIF.TYPE.DeliveryDriverAction,
            NOTIF.TYPE.DeliveryAccepted, NOTIF.TYPE.DeliveryEnd, NOTIF.TYPE.DeliveryRejected
        )
    }
}
