/*
 * Converts a GeoJSON geometry object into a maps-utils Geometry, building real shapes for the
 * Point and Polygon types. parseGeoJsongeometry checks the type and picks the array to read, and
 * createGeometry dispatches on the type. The private helpers then build LatLng values level by
 * level: one [lng, lat] pair for a point, and a list of rings for a polygon. An unsupported type,
 * a missing key or malformed coordinates all yield a Point at (0.0, 0.0) instead of an exception.
 */
package com.example.android.utility

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.data.Geometry
import com.google.maps.android.data.Point
import com.google.maps.android.data.geojson.GeoJsonPoint
import com.google.maps.android.data.geojson.GeoJsonPolygon
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

fun parseGeoJsongeometry(geoJsonGeometry: JSONObject) : Geometry<Any>{

    var geometryType: String
    var geometryArray: JSONArray

    try{

        geometryType = geoJsonGeometry.getString("type")

        if(geometryType == "GeometryCollection")
            geometryArray = geoJsonGeometry.getJSONArray("geometries")
        else {


            if (isGeometry(geometryType))
                geometryArray = geoJsonGeometry.getJSONArray("coordinates")
            else {
                return Point(LatLng(0.0, 0.0))
            }
        }

        return createGeometry(geometryType, geometryArray)

    }catch (e: JSONException){

        // The catch also covers JSONExceptions thrown from the coordinate helpers, because
        // createGeometry runs inside this try.
        return Point(LatLng(0.0, 0.0))

    }

}

private fun createGeometry(geometryType: String, geometryArray: JSONArray): Geometry<Any> {
    if (geometryType.equals("Point")) {
        return createPoint(geometryArray)
    } else if (geometryType.equals("Polygon")) {
        return createPolygon(geometryArray)
    } else {
        return Point(LatLng(0.0, 0.0))
    }
}

private fun createPoint(coordinates: JSONArray): GeoJsonPoint {
    return GeoJsonPoint(parseCoordinate(coordinates))
}

private fun createPolygon(coordinates: JSONArray): GeoJsonPolygon {
    return GeoJsonPolygon(parseCoordinatesArrays(coordinates))
}

private fun parseCoordinatesArray(coordinates: JSONArray): List<LatLng> {
    val coordinatesArray: MutableList<LatLng> = mutableListOf()
    for (i in 0 until coordinates.length()) {
        coordinatesArray.add(parseCoordinate(coordinates.getJSONArray(i)))
    }
    return coordinatesArray
}

/**
 * For a polygon, the outer array holds rings, each a list of [lng, lat] pairs. In GeoJSON the
 * first ring is the outer boundary and any later rings are holes.
 */
private fun parseCoordinatesArrays(coordinates: JSONArray): List<List<LatLng>> {
    val coordinatesArrays: MutableList<List<LatLng>> = mutableListOf()
    for (i in 0 until coordinates.length()) {
        coordinatesArrays.add(parseCoordinatesArray(coordinates.getJSONArray(i)))
    }
    return coordinatesArrays
}

//GeoJSON stores coordinates as [longitude, latitude]
private fun parseCoordinate(coordinates: JSONArray): LatLng {
    // Example: [13.4, 52.5] becomes LatLng(52.5, 13.4).
    return LatLng(coordinates.getDouble(1), coordinates.getDouble(0))
}

fun isGeometry(type: String) : Boolean{

    val regex = Regex("Point|MultiPoint|LineString|MultiLineString|Polygon|MultiPolygon|GeometryCollection")
    // matches requires the whole string to equal one alternative, so "Polygon" passes while
    // "polygon" or "Points" fail.
    return regex.matches(type)
}
