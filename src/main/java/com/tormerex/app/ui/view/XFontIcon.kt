package com.tormerex.app.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

/**
 * An icon by name. No icon font is named, so the name shows as text.
 */
class XFontIcon @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : TextView(context, attrs) {
    fun setIcon(name: String) {
        text = name
    }
}
