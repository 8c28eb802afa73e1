package com.tormerex.app.data.dto.delivery

import com.tormerex.app.core.dto.Address2DTO
import com.tormerex.app.core.dto.Person2DTO

/**
 * A delivery as the server sends it. step.id is one of Enums.Delivery.Step, finishReason.id one of
 * Enums.Delivery.FinishReason and type one of Enums.Delivery.DeliveryType.
 */
data class Delivery2DTO(
    val id: String? = null,
    val step: IdName? = null,
    val type: String? = null,
    val price: Long? = null,
    val message: String? = null,
    val finishReason: IdName? = null,
    val details: List<String>? = null,
    val from: Address2DTO? = null,
    val toLocations: List<Address2DTO?>? = null,
    val driver: Person2DTO? = null,
    val transporter: Person2DTO? = null,
    val customer: Person2DTO? = null,
    val requestByUser: Person2DTO? = null,
    val assignTransporterResult: IdName? = null
) {
    data class IdName(val id: String? = null, val name: String? = null)
}
