/*
 * Stand-in for the map model classes of Google Maps (com.google.android.gms:play-services-maps),
 * whose map is drawn by Google Play services: plain values for the members this app calls.
 */
package com.google.android.gms.maps.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Plain map values; unlike Google Maps, which clamps latitude and wraps longitude, LatLng here
 * keeps its coordinates as given.
 */
data class LatLng(val latitude: Double, val longitude: Double) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeDouble(latitude)
        parcel.writeDouble(longitude)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<LatLng> {
        override fun createFromParcel(parcel: Parcel) = LatLng(parcel.readDouble(), parcel.readDouble())

        override fun newArray(size: Int) = arrayOfNulls<LatLng>(size)
    }
}

class LatLngBounds(val southwest: LatLng, val northeast: LatLng) {
    /**
     * This is a plain average, unlike Google Maps, which finds the midpoint across the
     * antimeridian when the bounds span it.
     */
    val center
        get() = LatLng((southwest.latitude + northeast.latitude) / 2, (southwest.longitude + northeast.longitude) / 2)

    class Builder {
        private val points = mutableListOf<LatLng>()

        fun include(point: LatLng) = apply { points.add(point) }

        fun build(): LatLngBounds {
            check(points.isNotEmpty()) { "no included points" }
            return LatLngBounds(
                LatLng(points.minOf { it.latitude }, points.minOf { it.longitude }),
                LatLng(points.maxOf { it.latitude }, points.maxOf { it.longitude })
            )
        }
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

class MarkerOptions {
    var position: LatLng? = null
        private set
    var title: String? = null
        private set
    var snippet: String? = null
        private set

    fun position(latLng: LatLng) = apply { position = latLng }

    fun title(text: String) = apply { title = text }

    fun snippet(text: String) = apply { snippet = text }
}

class Marker(val position: LatLng?, val title: String?, val snippet: String?) {
    var tag: Any? = null
}

class BitmapDescriptor(val hue: Float)

object BitmapDescriptorFactory {
    @JvmStatic
    fun defaultMarker(hue: Float) = BitmapDescriptor(hue)
}
