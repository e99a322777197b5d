package com.quaridor.ccmd.data.tools

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds

/**
 * The map's visible region as text ("swLat,swLng,neLat,neLng") and back: the map action stores it
 * under latlongBoundForVisibleRegion, and the location and offer searches read it back.
 */
object BoundsParser {

    @JvmStatic
    fun parseBounds(bounds: LatLngBounds): String =
        "${bounds.southwest.latitude},${bounds.southwest.longitude},${bounds.northeast.latitude},${bounds.northeast.longitude}"

    /** Null when the text is not four numbers. */
    @JvmStatic
    fun parseBounds(text: String): LatLngBounds? {
        val parts = text.split(",").map { it.trim().toDoubleOrNull() }
        if (parts.size != 4 || parts.any { it == null }) {
            return null
        }
        return LatLngBounds(LatLng(parts[0]!!, parts[1]!!), LatLng(parts[2]!!, parts[3]!!))
    }
}
