/*
 * Data record for a map object whose geometry, center and last distance can be filled later.
 */
package com.example.android.model

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.data.Geometry

data class OperationalGeoObject(
    val gid: Int,
    var stringGeom: String?,
    var parsedGeom: Geometry<Any>?,
    var center: LatLng?,
    var lastObservedDistance: Float?,
    val type: Int
)
