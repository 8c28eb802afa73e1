package com.tormerex.app

import android.os.Looper
import com.tormerex.app.core.dto.Address2DTO
import com.tormerex.app.core.dto.LocationDTO
import com.tormerex.app.core.dto.Person2DTO
import com.tormerex.app.data.dto.delivery.Delivery2DTO
import com.tormerex.app.data.dto.delivery.Delivery2DTO.IdName
import java.time.Duration
import org.robolectric.Shadows.shadowOf

val origin = Address2DTO(35.70, 51.34, "Azadi", "orig")
val destination = Address2DTO(35.75, 51.41, "Vanak", "dest")
val driver = Person2DTO("7", "Ali", mobile = "09120000000", vehicle = "Peugeot", pelak = "12ب345[67]",
    location = LocationDTO(35.71, 51.35, 90.0))

fun delivery(id: String, step: String, driver: Person2DTO? = com.tormerex.app.driver) = Delivery2DTO(
    id = id, step = IdName(step, "step $step"), type = "peyk2", price = 1250000, message = "fragile",
    finishReason = IdName("succ", "done"), details = listOf("2 boxes", "cash"),
    from = origin, toLocations = listOf(destination, Address2DTO(35.80, 51.45, "Tajrish", "dest")), driver = driver
)

/** Runs the main looper, and the real time that app code reads, until the condition holds (10 s at most). */
fun await(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(20)
    }
}

/** Runs the main looper for the given real time, as the map's polling reads the real clock. */
fun pass(millis: Long) {
    val end = System.currentTimeMillis() + millis
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(50)
    }
}
