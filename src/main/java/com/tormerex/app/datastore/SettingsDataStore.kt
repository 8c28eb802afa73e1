/*
 * Keeps the last known location as JSON in the private "settings" preferences. It returns (0.0,
 * 0.0) until setLastLocation has stored a value.
 */
package com.tormerex.app.datastore

import android.content.Context
import com.google.gson.Gson
import com.tormerex.app.core.dto.LocationDTO

object SettingsDataStore {
    /**
     * The preferences key under which the JSON text is stored.
     */
    private const val LAST_LOCATION = "lastLocation"

    /**
     * Opens the preferences on each call; both methods use the same file name, so they always see
     * the same data.
     */
    private fun prefs(context: Context) = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * (0.0, 0.0) when no location was stored yet.
     */
    suspend fun getLastLocationOnce(context: Context): LocationDTO =
        prefs(context).getString(LAST_LOCATION, null)?.let { Gson().fromJson(it, LocationDTO::class.java) }
            ?: LocationDTO(0.0, 0.0)

    fun setLastLocation(context: Context, location: LocationDTO) {
        // Gson leaves out null fields, so LocationDTO(35.7, 51.4, null) is stored as
        // {"lat":35.7,"lng":51.4} and reads back with bearing null. apply() writes to disk later,
        // but the in-memory value changes at once, so a read straight after sees it.
        prefs(context).edit().putString(LAST_LOCATION, Gson().toJson(location)).apply()
    }
}
