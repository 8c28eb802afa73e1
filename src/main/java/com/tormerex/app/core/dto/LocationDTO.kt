/*
 * Holds a coordinate pair with an optional heading, defaulting to (0.0, 0.0).
 */
package com.tormerex.app.core.dto

data class LocationDTO(
    val lat: Double = 0.0,
    val lng: Double = 0.0,
    val bearing: Double? = null
)
