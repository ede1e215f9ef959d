/*
 * Stand-in for the GeoJSON classes of Maps Utils (com.google.maps.android:android-maps-utils),
 * which draw on Google Maps: the members this app calls; a layer keeps its features, styles and
 * click listener and is listed in its map's layers while it is shown.
 */
package com.google.maps.android.data.geojson

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.maps.android.data.Feature
import com.google.maps.android.data.Geometry
import com.google.maps.android.data.Layer
import com.google.maps.android.data.Point
import org.json.JSONObject

class GeoJsonPoint(coordinates: LatLng) : Point(coordinates)

class GeoJsonPolygon(coordinates: List<List<LatLng>>) : Geometry<Any> {
    override val geometryType = "Polygon"
    override val geometryObject = coordinates
    val outerBoundaryCoordinates get() = geometryObject[0]
}

class GeoJsonPointStyle {
    var icon: BitmapDescriptor? = null
}

class GeoJsonPolygonStyle {
    var strokeWidth = 10f
    var strokeColor = 0xFF000000.toInt()
    var fillColor = 0
}

class GeoJsonFeature(
    geometry: Geometry<Any>,
    id: String,
    properties: HashMap<String, String>,
    boundingBox: LatLngBounds?
) : Feature(geometry, id, properties) {
    private var polygon: GeoJsonPolygonStyle? = null
    private var point: GeoJsonPointStyle? = null
    val polygonStyle get() = polygon
    val pointStyle get() = point

    fun setPolygonStyle(style: GeoJsonPolygonStyle) {
        polygon = style
    }

    fun setPointStyle(style: GeoJsonPointStyle) {
        point = style
    }
}

/** The features come from addFeature; geoJsonFile is the (here empty) document to start from. */
class GeoJsonLayer(private val map: GoogleMap, geoJsonFile: JSONObject) : Layer() {
    private val featureList = mutableListOf<GeoJsonFeature>()
    private var clickListener: OnFeatureClickListener? = null
    val features: List<GeoJsonFeature> get() = featureList.toList()
    val onFeatureClickListener get() = clickListener

    fun addFeature(feature: GeoJsonFeature) {
        featureList.add(feature)
    }

    fun setOnFeatureClickListener(listener: OnFeatureClickListener) {
        clickListener = listener
    }

    fun addLayerToMap() {
        map.layers.add(this)
    }

    fun removeLayerFromMap() {
        map.layers.remove(this)
    }
}
