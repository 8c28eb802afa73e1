// Stand-in for the map SDK (com.carto.core), which no registry here serves: screen positions only.
package com.carto.core

class ScreenPos(val x: Float, val y: Float)

class ScreenBounds(val min: ScreenPos, val max: ScreenPos)
