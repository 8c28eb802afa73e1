/*
 * Holds app-wide shared state and a broadcast stream in one singleton. Any code can push arbitrary
 * objects through send or trySend to collectors of events. profileInfo and statusFlow carry their
 * latest value to observers. WebSocketManager reports its connection state here, and
 * clearDataOnLogout returns profile and status to their starting values.
 */
package com.tormerex.app.events

import com.tormerex.app.data.dto.profile.ProfileDTO
import com.tormerex.app.ui.dialog.DeliveryOnlineMapDialog
import com.tormerex.app.ui.view.XMapNeshanSimple

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

object ShareEvents {
    /**
     * With no replay and DROP_OLDEST, emitting never suspends. Once 64 events are waiting, the
     * oldest is discarded, and events sent while nobody collects are lost.
     */
    private val _events = MutableSharedFlow<Any>(
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    val events: SharedFlow<Any> = _events

    private val _profileInfo = MutableStateFlow<ProfileDTO?>(null)
    val profileInfo: StateFlow<ProfileDTO?> = _profileInfo
    fun setProfile(prof: ProfileDTO) {
        _profileInfo.value = prof
    }

    var onlineMapDialog: DeliveryOnlineMapDialog? = null
   var onlineMapItems = mutableListOf<XMapNeshanSimple>()

    /**
     * Each setter below copies the current value and replaces only its own fields, so GPS,
     * location and socket state update independently.
     */
    private val _statusFlow = MutableStateFlow(SystemStatus(null, null, websocketConnected = false, gpsEnable = false))
    val statusFlow: StateFlow<SystemStatus> = _statusFlow

    fun clearDataOnLogout()
    {
        _profileInfo.value = null
        _statusFlow.value = SystemStatus(null, null, websocketConnected = false, gpsEnable = false)
    }
    suspend fun send(event: Any) = _events.emit(event)
    fun trySend(event: Any) {
        _events.tryEmit(event)
    }

    data class SystemStatus(
        val lat: Double? = null,
        val lng: Double? = null,
        val websocketConnected: Boolean,
        val gpsEnable: Boolean
    )

    fun setGpsState(enable: Boolean) {
        _statusFlow.value = _statusFlow.value.copy(gpsEnable = enable)
    }

    fun setLastLocation(latP: Double, lngP: Double,enable: Boolean) {
        _statusFlow.value = _statusFlow.value.copy(lat= latP,lng=lngP,gpsEnable = enable)
    }

    fun setWebSocketState(connected: Boolean) {
        _statusFlow.value = _statusFlow.value.copy(websocketConnected = connected)
    }



}
