// Stand-in for the map SDK (org.neshan.mapsdk.internal.utils): turns a bitmap by an angle.
package org.neshan.mapsdk.internal.utils

import android.graphics.Bitmap
import android.graphics.Matrix

object BitmapUtils {
    fun rotate(bitmap: Bitmap, angle: Float): Bitmap =
        Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(angle) }, true)
}
