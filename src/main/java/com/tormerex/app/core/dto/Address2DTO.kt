package com.tormerex.app.core.dto

/**
 * One point of a delivery. type is one of Enums.AddressType.
 */
data class Address2DTO(
    val lat: Double = 0.0,
    val lng: Double = 0.0,
    val address: String? = null,
    val type: String? = null
)
