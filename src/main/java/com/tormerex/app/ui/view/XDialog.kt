/*
 * Gives dialogs one padded vertical column; subclasses add views to it and addButton appends
 * buttons.
 */
package com.tormerex.app.ui.view

import android.app.Dialog
import android.content.Context
import android.widget.LinearLayout

/**
 * The app's dialog base: a vertical column of views and buttons.
 */
open class XDialog(context: Context) : Dialog(context) {
    /**
     * Padding is in raw pixels.
     */
    protected val content = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(24, 24, 24, 24)
    }

    init {
        setContentView(content)
    }

    /**
     * Buttons go after anything already in the column, in call order. The button is returned so
     * callers can set a tag on it.
     */
    fun addButton(text: String, onClick: (XButton) -> Any?): XButton =
        XButton(context).also {
            it.text = text
            it.onButtonClick = onClick
            content.addView(it)
        }
}
