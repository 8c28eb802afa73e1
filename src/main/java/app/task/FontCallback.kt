package app.task

import android.graphics.Typeface

/**
 * Receives a loaded typeface (RunnableDispatcher kind 0).
 */
abstract class FontCallback {
    abstract fun onTypefaceLoaded(typeface: Typeface)
}
