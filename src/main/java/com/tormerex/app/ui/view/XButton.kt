package com.tormerex.app.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.Button

/**
 * A button whose click callback receives the button itself.
 */
class XButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : Button(context, attrs) {
    var onButtonClick: ((XButton) -> Any?)? = null

    init {
        setOnClickListener { onButtonClick?.invoke(this) }
    }
}
