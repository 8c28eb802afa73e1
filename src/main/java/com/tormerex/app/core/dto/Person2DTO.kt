/*
 * Holds one person of a delivery; every field is optional, including the last known location.
 */
package com.tormerex.app.core.dto

data class Person2DTO(
    val id: String? = null,
    val name: String? = null,
    val detail: String? = null,
    val mobile: String? = null,
    val imageUrl: String? = null,
    val vehicle: String? = null,
    val pelak: String? = null,
    val location: LocationDTO? = null
)
