// Stand-in for the map SDK (com.carto.utils): wraps an Android bitmap as a marker image.
package com.carto.utils

import com.carto.graphics.Bitmap

object BitmapUtils {
    fun createBitmapFromAndroidBitmap(bitmap: android.graphics.Bitmap) = Bitmap(bitmap)
}
