/*
 * Holds a profile whose only field is an optional type string.
 */
package com.tormerex.app.data.dto.profile

data class ProfileDTO(val type: String? = null)
