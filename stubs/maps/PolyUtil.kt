/*
 * Stand-in for PolyUtil of Maps Utils (com.google.maps.android:android-maps-utils): the
 * point-in-polygon test this app calls.
 */
package com.google.maps.android

import com.google.android.gms.maps.model.LatLng
import kotlin.math.PI
import kotlin.math.ln
import kotlin.math.tan

object PolyUtil {
    /**
     * Even-odd ray casting on the Mercator plane, where straight edges are rhumb lines: exact for
     * geodesic false and close to it for the small polygons of fields.
     */
    @JvmStatic
    fun containsLocation(point: LatLng, polygon: List<LatLng>, geodesic: Boolean): Boolean {
        val y = mercator(point.latitude)
        var inside = false
        var previous = polygon.lastOrNull() ?: return false
        for (current in polygon) {
            val y1 = mercator(current.latitude)
            val y2 = mercator(previous.latitude)
            if ((y1 > y) != (y2 > y) &&
                point.longitude < (previous.longitude - current.longitude) * (y - y1) / (y2 - y1) + current.longitude
            ) inside = !inside
            previous = current
        }
        return inside
    }

    private fun mercator(latitude: Double) = ln(tan(PI / 4 + Math.toRadians(latitude) / 2))
}
