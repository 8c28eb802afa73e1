// Stand-in for the map SDK (com.carto.graphics): a marker image and a colour, kept as given.
package com.carto.graphics

class Bitmap(val androidBitmap: android.graphics.Bitmap)

class Color(val r: Short, val g: Short, val b: Short, val a: Short)
