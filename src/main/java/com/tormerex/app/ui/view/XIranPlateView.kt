/*
 * Lays out four text cells in a fixed left-to-right order on a tinted background, and setPlate
 * fills them in that order.
 */
package com.tormerex.app.ui.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView

/**
 * An Iranian number plate: first number, letter, middle number and city code, left to right.
 */
class XIranPlateView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {
    /**
     * One cell per part: first number, letter, middle number and city code.
     */
    private val parts = List(4) { TextView(context).apply { setPadding(8, 2, 8, 2) } }

    init {
        // Forcing LTR keeps the cell order the same under right-to-left locales.
        layoutDirection = LAYOUT_DIRECTION_LTR
        setBackgroundColor(Color.rgb(0xFF, 0xF8, 0xE1))
        parts.forEach { addView(it) }
    }

    fun setPlate(first: String, letter: String, middle: String, city: String) {
        // Index i of the arguments fills cell i.
        listOf(first, letter, middle, city).forEachIndexed { i, part -> parts[i].text = part }
    }
}
