// Stand-in for the map SDK (org.neshan.common.model): coordinates and bounds.
package org.neshan.common.model

data class LatLng(val latitude: Double, val longitude: Double)

data class LatLngBounds(val northeast: LatLng, val southwest: LatLng)
