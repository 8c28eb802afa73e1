// Stand-in for the map SDK (com.carto.styles): the styles are plain holders of what the builders set.
package com.carto.styles

import com.carto.graphics.Bitmap
import com.carto.graphics.Color

/**
 * This stub keeps two animation types; Carto also offers others, such as ANIMATION_TYPE_NONE and
 * ANIMATION_TYPE_LINEAR.
 */
enum class AnimationType { ANIMATION_TYPE_SMOOTHSTEP, ANIMATION_TYPE_SPRING }

/**
 * Only ground orientation here; Carto also has face-camera modes.
 */
enum class BillboardOrientation { BILLBOARD_ORIENTATION_GROUND }

data class AnimationStyle(
    var fadeType: AnimationType? = null,
    var sizeType: AnimationType? = null,
    var phaseIn: Float = 0f,
    var phaseOut: Float = 0f
)

class AnimationStyleBuilder {
    private val style = AnimationStyle()
    fun setFadeAnimationType(type: AnimationType) { style.fadeType = type }
    fun setSizeAnimationType(type: AnimationType) { style.sizeType = type }
    fun setPhaseInDuration(seconds: Float) { style.phaseIn = seconds }
    fun setPhaseOutDuration(seconds: Float) { style.phaseOut = seconds }
    fun buildStyle() = style.copy()
}

data class LineStyle(var color: Color? = null, var width: Float = 0f)

class LineStyleBuilder {
    private val style = LineStyle()
    fun setColor(color: Color) { style.color = color }
    fun setWidth(width: Float) { style.width = width }
    fun buildStyle() = style.copy()
}

data class MarkerStyle(
    var size: Float = 0f,
    var bitmap: Bitmap? = null,
    var anchorX: Float = 0f,
    var anchorY: Float = 0f,
    var animationStyle: AnimationStyle? = null,
    var orientation: BillboardOrientation? = null
)

class MarkerStyleBuilder {
    private val style = MarkerStyle()
    fun setSize(size: Float) { style.size = size }
    fun setBitmap(bitmap: Bitmap) { style.bitmap = bitmap }
    fun setAnchorPoint(x: Float, y: Float) { style.anchorX = x; style.anchorY = y }
    fun setAnimationStyle(animationStyle: AnimationStyle) { style.animationStyle = animationStyle }
    fun setOrientationMode(orientation: BillboardOrientation) { style.orientation = orientation }
    fun buildStyle() = style.copy()
}
