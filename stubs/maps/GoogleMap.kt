/*
 * Stand-in for Google Maps (com.google.android.gms:play-services-maps), whose map is drawn by Google
 * Play services: nothing is drawn; the map keeps its camera, type, markers, layers and
 * my-location settings, and SupportMapFragment hands it over on the main thread.
 */
package com.google.android.gms.maps

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

class GoogleMap {
    var mapType = MAP_TYPE_NORMAL
    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 2f)
        private set
    val markers = mutableListOf<Marker>()
    /** The data layers shown on the map, in the order they were added. */
    val layers = mutableListOf<Any>()
    private var myLocationEnabled = false
    val isMyLocationEnabled get() = myLocationEnabled
    private var myLocationButtonClickListener: OnMyLocationButtonClickListener? = null
    val onMyLocationButtonClickListener get() = myLocationButtonClickListener

    fun moveCamera(update: CameraUpdate) {
        cameraPosition = CameraPosition(update.target, update.zoom)
    }

    fun addMarker(options: MarkerOptions) = Marker(options.position, options.title, options.snippet).also { markers.add(it) }

    fun setMyLocationEnabled(enabled: Boolean) {
        myLocationEnabled = enabled
    }

    fun setOnMyLocationButtonClickListener(listener: OnMyLocationButtonClickListener?) {
        myLocationButtonClickListener = listener
    }

    interface OnMyLocationButtonClickListener {
        fun onMyLocationButtonClick(): Boolean
    }

    companion object {
        const val MAP_TYPE_NORMAL = 1
        const val MAP_TYPE_SATELLITE = 2
    }
}

interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}

data class CameraPosition(val target: LatLng, val zoom: Float)

class CameraUpdate(val target: LatLng, val zoom: Float)

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Float) = CameraUpdate(latLng, zoom)
}

class SupportMapFragment : Fragment() {
    private val map = GoogleMap()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context)

    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
    }
}
