/*
 * Stand-in for the data layer of Maps Utils (com.google.maps.android:android-maps-utils), which
 * draws on Google Maps: geometries, features with their properties and styles, a GeoJSON layer that
 * joins and leaves its map, and a point-in-polygon test.
 */
package com.google.maps.android.data

import com.google.android.gms.maps.model.LatLng

interface Geometry<T> {
    val geometryType: String
    val geometryObject: T
}

open class Point(coordinates: LatLng) : Geometry<Any> {
    override val geometryType = "Point"
    override val geometryObject = coordinates
}

open class Feature(val geometry: Geometry<Any>, val id: String?, properties: Map<String, String>) {
    private val propertyMap = properties.toMap()

    fun getProperty(property: String): String = propertyMap.getValue(property)
}

abstract class Layer {
    fun interface OnFeatureClickListener {
        fun onFeatureClick(feature: Feature)
    }
}
