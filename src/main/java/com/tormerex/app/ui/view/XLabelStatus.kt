/*
 * Defines the base one-line label that the delivery views extend.
 */
package com.tormerex.app.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

/**
 * A one-line label.
 */
open class XLabelStatus @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : TextView(context, attrs) {
    init {
        // Text longer than one line is cut off at one line.
        maxLines = 1
    }
}
