package com.tormerex.app.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.LocationServices
import com.tormerex.app.core.dto.LocationDTO
import com.tormerex.app.datastore.SettingsDataStore
import kotlinx.coroutines.launch

class LocationManagerUtil {

    /**
     * result gets (null, null) when GPS is off or permission is missing. In the missing-permission
     * case it is requested with code 1001, and the caller must call again after it is granted.
     */
    fun getUserLocation(activity: Activity, result: (Double?, Double?) -> Unit) {
        // 1. Check Location Permission
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED
        ) {
            val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // 2. GPS must be turned on
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                result.invoke(null, null)
                return
            }

            // 3. Try to get the user's last known location using Google Play Services
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS) {
                val fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity)
                fusedLocationClient.lastLocation.addOnSuccessListener { location: Location? ->
                    if (location != null) {
                        result.invoke(location.latitude, location.longitude)
                        (activity as? LifecycleOwner)?.lifecycleScope?.launch {
                            updateUserLocation(activity, location)
                        }
                    } else {
                        // No cached fix, so wait for a fresh one from GPS.
                        readFromLocationManager(activity, locationManager, result)
                    }
                }.addOnFailureListener {
                    readFromLocationManager(activity, locationManager, result)
                }
            } else {
                // Google Play Services is not available, fall back to the LocationManager
                readFromLocationManager(activity, locationManager, result)
            }

        } else {
            // Permission is not granted, request it
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                1001
            )
            result.invoke(null, null)
        }
    }

    private fun readFromLocationManager(
        context: Activity,
        locationManager: LocationManager,
        result: (Double?, Double?) -> Unit
    ) {
        // Checked again because this also runs later from the fused client's success callback.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            result.invoke(null, null)
            return
        }
        // One-shot: unregisters on the first fix, so result fires at most once from here. A screen
        // destroyed before any fix unregisters it too.
        val locationListener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                locationManager.removeUpdates(this)
                result.invoke(location.latitude, location.longitude)
            }
        }
        try {
            // 4. Request location updates to start receiving location information
            locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, 1000L, 0.0f,
                locationListener
            )
            (context as? LifecycleOwner)?.lifecycle?.addObserver(LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_DESTROY) locationManager.removeUpdates(locationListener)
            })
        } catch (e: SecurityException) {
            // Handle the exception (e.g., permission denied)
            e.printStackTrace()
            // Consider showing a message to the user or taking alternative action
            result.invoke(null, null)
        }
    }

    /**
     * Keeps the fix as the stored last location.
     */
    suspend fun updateUserLocation(context: Context, location: Location) {
        SettingsDataStore.setLastLocation(context, LocationDTO(location.latitude, location.longitude, location.bearing.toDouble()))
    }
}
