package com.tormerex.app.utils

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import com.tormerex.app.core.Enums

object GeneralUtil {
    fun isValidId(id: String?): Boolean = !id.isNullOrEmpty() && id != Enums.ZeroId
}

/**
 * The Activity behind this context, unwrapping ContextWrappers; null if there is none.
 */
tailrec fun Context.getActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.getActivity()
    else -> null
}
