// Stand-in for the map SDK (org.neshan.mapsdk.model): a marker and a line as the map holds them.
package org.neshan.mapsdk.model

import com.carto.styles.LineStyle
import com.carto.styles.MarkerStyle
import org.neshan.common.model.LatLng

class Marker(var position: LatLng, var markerStyle: MarkerStyle) {
    fun setLatLng(latLng: LatLng) { position = latLng }
    fun setStyle(style: MarkerStyle) { markerStyle = style }
}

class Polyline(val points: List<LatLng>, val lineStyle: LineStyle)
