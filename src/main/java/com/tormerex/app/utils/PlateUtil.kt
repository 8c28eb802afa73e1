/*
 * Splits a plate string into a two-digit city code, one letter, a three-digit number and a
 * two-digit number, and returns null when any part is missing.
 */
package com.tormerex.app.utils

class PlateUtil {
    companion object {
        data class PlateParts(
            val firstNumber: String,
            val letter: String,
            val middleNumber: String,
            val cityCode: String
        )


        fun parsePlate(input: String): PlateParts? {
            // Extract the two-digit city code enclosed in square brackets []

            val cityMatch = "\\[(\\d{2})]".toRegex().find(input)
            val cityCode = cityMatch?.groupValues?.get(1) ?: return null

            // Extract other parts
            val letterMatch = "[\u0622-\u06cc]".toRegex().find(input)
            val letter = letterMatch?.value ?: return null
            /**
             * Removes the bracketed city code as literal text so its digits are not counted; for
             * 12, a letter, 345 and [67], the remaining runs are 12 and 345.
             */
            val numbersWithoutCity = input.replace("[$cityCode]", "")
            val numbersList = "\\d+".toRegex().findAll(numbersWithoutCity).map { it.value }.toList()
            val middleNumber = numbersList.find { it.length == 3 }
            val firstNumber = numbersList.find { it.length == 2 }

            return if (firstNumber != null && middleNumber != null) {
                PlateParts(firstNumber, letter, middleNumber, cityCode)
            } else {
                null
            }
        }

    }
}
