/*
 * Shows the geo objects stored in the local database as a GeoJSON layer on a satellite Google Map.
 * Each object is coloured by the state of its visible tasks and by the filter flags, and a click
 * opens a bottom sheet for that object. Map readiness, resume, the my-location button and
 * setFilters all end in mapUpdateOperations. It reloads tasks, recomputes distances and enabling,
 * filters and sorts visualizationTaskExtList, then rebuilds the layer through renderObjectsOnMap.
 * googleMap, fusedLocationClient, currentPosition and both task lists are inherited state shared
 * with the parent class. fusedLocationClient is assigned only in onMapReady but is also read in
 * onResume and the button handler.
 */
package com.example.android.fragment

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.example.android.R
import com.example.android.fragment.bottom_sheet.EmptyFieldBottomSheetFragment
import com.example.android.fragment.bottom_sheet.MapFilterBottomSheetFragment
import com.example.android.fragment.bottom_sheet.TaskOnFieldBottomSheetFragment
import com.example.android.model.TaskOnGeoObjectExtended
import com.example.android.utility.DbOpenHelper
import com.example.android.utility.ORDER_TYPE
import com.example.android.utility.STATE
import com.example.android.utility.parseGeoJsongeometry
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.maps.android.PolyUtil
import com.google.maps.android.data.Layer
import com.google.maps.android.data.geojson.GeoJsonFeature
import com.google.maps.android.data.geojson.GeoJsonLayer
import com.google.maps.android.data.geojson.GeoJsonPointStyle
import com.google.maps.android.data.geojson.GeoJsonPolygonStyle
import org.json.JSONException
import org.json.JSONObject

/**
 * Receives the map through OnMapReadyCallback and handles the my-location button itself. It also
 * takes filter changes from the filter sheet through setFilters.
 */
class MapModeFragment : TaskVisualizationFragment(), OnMapReadyCallback,
    GoogleMap.OnMyLocationButtonClickListener {


    /**
     * Built in onMapReady. It skips null results and logs every location in a non-null result.
     */
    private var locationCallback: LocationCallback? = null
    /**
     * Default instance, replaced in onViewCreated by one that is given this fragment.
     */
    private var mapBottomSheetFragment = MapFilterBottomSheetFragment()
    private var filterEnabled = true
    /**
     * Filter flags passed to both filtering and rendering. By default active tasks are shown and
     * completed and expired ones are hidden, until setFilters changes them.
     */
    private var filterActive = true
    private var filterCompleted = false
    private var filterExpired = false

    private val taskOnFields: MutableList<TaskOnGeoObjectExtended> = mutableListOf()

    /**
     * Rebuilt on every render. The previous instance is removed from the map first, so features
     * are never drawn twice.
     */
    private lateinit var layer: GeoJsonLayer
    /**
     * Kept as a field so onResume can dismiss a sheet that is still open from an earlier visit.
     */
    private lateinit var taskOnFieldBottomSheetFragment: TaskOnFieldBottomSheetFragment

    private var taskID = 0
    private var fieldID = 0

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(
            R.layout.map_mode_fragment, container, false
        )
    }



    /**
     * Called once the SupportMapFragment requested in onViewCreated has a map. Until then,
     * googleMap cannot be used by the render or camera code.
     */
    override fun onMapReady(googleMap: GoogleMap) {

        this.googleMap = googleMap
        val startingPoint = LatLng(DEFAULT_LATITUDE, DEFAULT_LONGITUDE)
        // Starts at zoom 14 over the default coordinates, before any location fix is known.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(startingPoint, 14f))

        googleMap.mapType = GoogleMap.MAP_TYPE_SATELLITE
        //Initialize fusedlocationproviderclient
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(requireActivity())
        requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, LOCATION_PERMISSION_REQUEST_CODE)

        // The callback only logs what it receives. It changes neither currentPosition nor the map.
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult?) {
                if (locationResult == null) {
                    return
                }
                for (location in locationResult.locations) {
                    Log.v(MAP_ACTIVITY_TAG, "Callback")
                    Log.v(MAP_ACTIVITY_TAG, location.toString())
                }
            }
        }


        // Without fine location permission the system is asked for it. Otherwise the last known
        // location is read asynchronously.
        if (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_FINE_LOCATION
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            //When permission is not granted
            ActivityCompat.requestPermissions(
                requireActivity(),
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                LOCATION_PERMISSION_REQUEST_CODE
            )

        } else {
            // lastLocation can deliver null, for example when no fix exists yet, so each
            // coordinate falls back to its default.
            fusedLocationClient.lastLocation.addOnSuccessListener { location ->
                val lat = location?.latitude ?: DEFAULT_LATITUDE
                val lon = location?.longitude ?: DEFAULT_LONGITUDE
                currentPosition = LatLng(lat, lon)
                // Accuracy falls back to DEFAULT_ACCURACY when there is no location. It is stored
                // alongside the position for later distance use.
                currentLocationAccuracy = location?.accuracy?.toDouble() ?: DEFAULT_ACCURACY
                // Only distances are recomputed here. The map is not redrawn until the next
                // mapUpdateOperations.
                computeDistancesFromFields()

            }

        }
        googleMap.setOnMyLocationButtonClickListener(this)

        // Runs at once, without waiting for the location listener above, so the first render uses
        // whatever currentPosition already holds.
        mapUpdateOperations()


        Log.v(MAP_ACTIVITY_TAG, "Debugging list")
        Log.v(MAP_ACTIVITY_TAG, "OnMapReady")
        Log.v(MAP_ACTIVITY_TAG, visualizationTaskExtList.filter { it.gid == 228 }.map {
            Pair(
                it.id_togo,
                it.state
            )
        }.toString())
    }


    /**
     * The map may be drawn twice here: once with the current position, and again after the last
     * location arrives and the camera moves.
     */
    override fun onResume() {
        super.onResume()
        //Dismiss tasks bottomsheet if visible
        if (this::taskOnFieldBottomSheetFragment.isInitialized) {

            // Closes a task sheet left open, so it does not show tasks from before the database
            // was reloaded.
            if (taskOnFieldBottomSheetFragment.isVisible)
                taskOnFieldBottomSheetFragment.dismiss()
        }

        Log.v(MAP_ACTIVITY_TAG, "ONRESUME MAP")
        mapUpdateOperations()

        if (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_FINE_LOCATION
            )
            != PackageManager.PERMISSION_GRANTED
        ) {

            ActivityCompat.requestPermissions(
                requireActivity(),
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                LOCATION_PERMISSION_REQUEST_CODE
            )
        } else {
            // On resume the camera follows the device's last location, or the default point when
            // there is none.
            fusedLocationClient.lastLocation.addOnSuccessListener { location ->

                val lat = location?.latitude ?: DEFAULT_LATITUDE
                val lon = location?.longitude ?: DEFAULT_LONGITUDE
                currentPosition = LatLng(lat, lon)
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(lat, lon), 14f))

                Log.v(MAP_ACTIVITY_TAG, "Debugging list")
                Log.v(MAP_ACTIVITY_TAG, "FusedLocation in onResume")
                Log.v(MAP_ACTIVITY_TAG, visualizationTaskExtList.filter { it.gid == 228 }.map {
                    Pair(it.id_togo, it.state)
                }.toString())

                // Redraws with the fresh currentPosition, so distances and enabling reflect the
                // new location.
                mapUpdateOperations()

            }
        }

    }


    /**
     * List update operations
     *
     */
    private fun mapUpdateOperations() {
        // A location listener may call this after the fragment has left its activity: then nothing
        // is redrawn.
        if (!isAdded) return

        // Order matters here. Reload tasks from the database, compute distances, refresh
        // enabling, filter into visualizationTaskExtList, then sort and render.
        val myDb = DbOpenHelper.getInstance(requireContext())
        // Reloaded from the database on every call, so task states changed on other screens appear
        // on the map.
        availableTaskExtList = myDb.getTaskOnGeoObjectExtended()
        computeDistancesFromFields()
        updateEnabledTask()
        // Items are copied so later filtering and sorting never touch the objects in
        // availableTaskExtList. updateTaskForMapList below rebuilds this list again from
        // availableTaskExtList.
        visualizationTaskExtList = availableTaskExtList.map { it.copy() }.toMutableList()


        // Filters with the current flags and sorts by geo_object_name.
        updateTaskForMapList(filterActive, filterCompleted, filterExpired, ORDER_TYPE.SITE.value)

        // The render step is skipped until the map exists. Filtering still runs, so the lists stay
        // current.
        if (isMapInstantiated()) {
            // sortedBy is stable, so tasks with equal state keep their name order. With states [2,
            // 1, 2] for names A, B, C the order becomes B, A, C.
            visualizationTaskExtList =
                visualizationTaskExtList.sortedBy { it.state }.toMutableList()


            Log.v(MAP_ACTIVITY_TAG, "Debugging list")
            Log.v(MAP_ACTIVITY_TAG, "mapUpdateOp")
            Log.v(MAP_ACTIVITY_TAG, visualizationTaskExtList.filter { it.gid == 228 }.map {
                Pair(
                    it.id_togo,
                    it.state
                )
            }.toString())


            renderObjectsOnMap(
                visualizationTaskExtList,
                filterActive,
                filterCompleted,
                filterExpired
            )
        }
    }

    /**
     * The parameters shadow the fields of the same names. The click listener captures this
     * taskOnFields list, so clicks see the tasks as they were at render time.
     */
    private fun renderObjectsOnMap(
        taskOnFields: List<TaskOnGeoObjectExtended>,
        filterActive: Boolean,
        filterCompleted: Boolean,
        filterExpired: Boolean,
    ) {


        if (this::layer.isInitialized) {
            // Removes the old features before a new layer is built. Without this, every refresh
            // would stack another copy on the map.
            layer.removeLayerFromMap()
        }
        Log.v(MAP_ACTIVITY_TAG, "States: ${taskOnFields.map { it.state }.toString()}")

        try {
            // The layer starts empty; every feature is added one by one below.
            layer = GeoJsonLayer(googleMap, JSONObject())
        } catch (e: JSONException) {
            Log.v(MAP_ACTIVITY_TAG, "Impossibile caricare mappe")
            layer = GeoJsonLayer(googleMap, JSONObject())
        }
        val myDb = DbOpenHelper.getInstance(requireContext())
        // Each entry is a GeoJSON Feature string that holds a geometry and a properties.gid.
        val geomFeatures = myDb.getGeoObjectsFeatures()

        if (geomFeatures.isEmpty()) {
            Log.v(MAP_ACTIVITY_TAG, "No geolocated features available")
        } else {
            Log.v(MAP_ACTIVITY_TAG, "Feature available: ${geomFeatures.size}")
            for (f in geomFeatures) {
                Log.v(MAP_ACTIVITY_TAG, "Single Feature: $f")
            }
        }

        for (f in geomFeatures) {
            // JSONObject and the getters throw JSONException on malformed text or missing keys.
            // That exception is not caught in this loop, so it ends the whole render.
            val feat = JSONObject(f)
            Log.v(MAP_ACTIVITY_TAG, "New geom feature")
            Log.v(MAP_ACTIVITY_TAG, feat.toString())
            Log.v(MAP_ACTIVITY_TAG, feat.getString("type"))
            Log.v(MAP_ACTIVITY_TAG, feat.getString("geometry"))
            val geom = feat.getJSONObject("geometry")
            val props = feat.getJSONObject("properties")
            // gid is kept as a string for the feature, but later toInt calls require integer text,
            // or a NumberFormatException is thrown.
            val gid = props.getString("gid")
            val geometry = parseGeoJsongeometry(geom)
            Log.v(MAP_ACTIVITY_TAG, geometry.geometryType)
            Log.v(MAP_ACTIVITY_TAG, geometry.geometryObject.toString())
            val properties = HashMap<String, String>()
            properties["gid"] = gid
            // The gid is both the feature id and its only property. The click listener reads it
            // back to find the tasks.
            val feature = GeoJsonFeature(geometry, gid, properties, null)

            //Highlight selected objects
            val hasMatchingTask = taskOnFields.map { it.gid }.contains(gid.toInt())
            // Only tasks that passed the filters count. A field whose tasks are all hidden is
            // drawn like a field with no tasks.
            if (hasMatchingTask) {
                Log.v(MAP_ACTIVITY_TAG, "Match ")

                val featureGeometry = feature.geometry
                Log.v(MAP_ACTIVITY_TAG, featureGeometry.geometryType)
                // Takes the state of the first matching task. Since mapUpdateOperations sorts by
                // state, this is the smallest state value among the field's visible tasks.
                val state = taskOnFields.filter { it.gid == gid.toInt() }.map { it.state }[0]


                // Defaults for matched fields: a completed_color outline 6 px wide and an azure
                // marker (hue 210). The branches below replace them by state.
                val pointStyle = GeoJsonPointStyle()

                val polygonStyle = GeoJsonPolygonStyle()
                polygonStyle.strokeWidth = STROKE_POLYGON_WIDTH_VALUE
                polygonStyle.strokeColor =
                    ContextCompat.getColor(requireContext(), R.color.completed_color)
                pointStyle.icon = BitmapDescriptorFactory.defaultMarker(210f)

                // To-do fields are green (hue 120) when checkEnablingPosition allows the field at
                // the current position, and yellow (hue 60) with to-do colours otherwise.
                if (state == STATE.TODO.value) {
                    if (filterActive) {

                        //Choose style depending on enable flag
                        val featureGid = feature.getProperty("gid")
                        val featureEnabled = checkEnablingPosition(featureGid.toInt())
                        if (featureEnabled) {
                            polygonStyle.fillColor = ContextCompat.getColor(
                                requireContext(),
                                R.color.ok_color_transparent
                            )
                            polygonStyle.strokeColor =
                                ContextCompat.getColor(requireContext(), R.color.ok_color)
                            pointStyle.icon = BitmapDescriptorFactory.defaultMarker(120f)
                        } else if (!featureEnabled) {
                            polygonStyle.fillColor = ContextCompat.getColor(
                                requireContext(),
                                R.color.todo_color_transparent
                            )
                            polygonStyle.strokeColor =
                                ContextCompat.getColor(requireContext(), R.color.todo_color)

                            pointStyle.icon = BitmapDescriptorFactory.defaultMarker(60f)
                        }
                    }

                } else if (state == STATE.ENABLED.value) {

                    if (filterActive) {

                        polygonStyle.fillColor =
                            ContextCompat.getColor(requireContext(), R.color.ok_color_transparent)
                        polygonStyle.strokeColor =
                            ContextCompat.getColor(requireContext(), R.color.ok_color)
                        pointStyle.icon = BitmapDescriptorFactory.defaultMarker(120f)

                    }
                } else if (state == STATE.COMPLETED_AND_UPLOADED.value) {
                    Log.v(MAP_ACTIVITY_TAG + " completed", gid)
                    pointStyle.icon = BitmapDescriptorFactory.defaultMarker(210f)
                    if (filterCompleted) {

                        polygonStyle.fillColor = ContextCompat.getColor(
                            requireContext(),
                            R.color.expired_color_transparent
                        )
                        polygonStyle.strokeColor =
                            ContextCompat.getColor(requireContext(), R.color.expired_color)
                    }
                } else if (state == STATE.COMPLETED.value) {
                    pointStyle.icon = BitmapDescriptorFactory.defaultMarker(210f)
                    if (filterCompleted) {

                        polygonStyle.fillColor = ContextCompat.getColor(
                            requireContext(),
                            R.color.expired_color_transparent
                        )
                        polygonStyle.strokeColor =
                            ContextCompat.getColor(requireContext(), R.color.expired_color)
                    }
                } else if (state == STATE.EXPIRED.value) {

                    pointStyle.icon = BitmapDescriptorFactory.defaultMarker(210f)
                    if (filterExpired) {
                        polygonStyle.fillColor = ContextCompat.getColor(
                            requireContext(),
                            R.color.expired_color_transparent
                        )
                        polygonStyle.strokeColor =
                            ContextCompat.getColor(requireContext(), R.color.expired_color)
                    }
                }
                // The polygon style applies to polygon geometries and the point style to point
                // geometries. Other geometry types keep the layer defaults.
                feature.setPolygonStyle(polygonStyle)
                feature.setPointStyle(pointStyle)
            } else if (!hasMatchingTask) {
                val polygonStyle = GeoJsonPolygonStyle()
                val pointStyle = GeoJsonPointStyle()
                polygonStyle.strokeColor =
                    ContextCompat.getColor(requireContext(), R.color.completed_color)
                polygonStyle.strokeWidth = STROKE_POLYGON_WIDTH_VALUE
                pointStyle.icon = BitmapDescriptorFactory.defaultMarker(210f)
                feature.setPolygonStyle(polygonStyle)
                feature.setPointStyle(pointStyle)
            }

            layer.addFeature(feature)
        }

        // A click reads the gid from the clicked feature. A field with visible tasks opens the
        // task sheet with their ids; any other field opens the empty-field sheet.
        layer.setOnFeatureClickListener(Layer.OnFeatureClickListener { f ->

            Log.v(
                MAP_ACTIVITY_TAG + " toDisplay",
                taskOnFields.map { Pair(it.id_togo, it.state) }.toString()
            )
            //check if the geo object is associated with tasks
            if (taskOnFields.map { it.gid }.contains(f.getProperty("gid").toInt())) {
                // Task ids are listed in the order of the captured list: by state, then by name.
                val taskToDisplay =
                    taskOnFields.filter { it.gid == f.getProperty("gid").toInt() }.map { it.id_togo }
                Log.v("[MapFragment]rendering", taskToDisplay.toString())

                val enabledState = checkEnablingPosition(f.getProperty("gid").toInt())
                // The enabling check is done again at click time, so it uses the current position
                // and not the one from render time.
                showTaskOnFieldBottomSheet(taskToDisplay, enabledState, f.getProperty("gid").toInt())
            } else {
                //Handle case where geoObject is not associated with tasks

                val gidToLaunch = f.getProperty("gid").toInt()

                showEmptyFieldBottomSheet(gidToLaunch, checkEnablingPosition(gidToLaunch))


            }


        })
        // Logs each feature in the layer with its gid and geometry type.
        for (item in layer.features) {
            Log.v(MAP_ACTIVITY_TAG, "Feature In layer")
            Log.v(MAP_ACTIVITY_TAG, item.getProperty("gid"))
            val itemGeometry = item.geometry
            Log.v(MAP_ACTIVITY_TAG, itemGeometry.geometryType)
        }
        // Features only become visible here, after all of them and the click listener have been
        // added.
        layer.addLayerToMap()

    }


    /**
     * getMapAsync calls onMapReady on the main thread once the map inside R.id.map_mode_fragment
     * is ready.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val mapFragment =
            childFragmentManager.findFragmentById(R.id.map_mode_fragment) as SupportMapFragment

        mapFragment.getMapAsync(this)

        //Listener to open filter bottomsheet
        requireView().findViewById<FloatingActionButton>(R.id.floating_action_button)
            .setOnClickListener {
                // Opens the filter sheet, which reports the user's choices back through
                // setFilters.
                showMapFiltersBottomSheet()
            }

        // This replaces the default instance with one given this fragment, also as its target, so a
        // recreated sheet finds it again.
        mapBottomSheetFragment = MapFilterBottomSheetFragment(this)
        mapBottomSheetFragment.setTargetFragment(this, 0)
    }

    /**
     * Returning true consumes the click, so the map's default jump to my location does not happen.
     * The listener moves the camera itself, falling back to the default point.
     */
    override fun onMyLocationButtonClick(): Boolean {

        //Permissions request check
        if (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_FINE_LOCATION
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            //When permission is not granted
            ActivityCompat.requestPermissions(
                requireActivity(),
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                LOCATION_PERMISSION_REQUEST_CODE
            )

        } else {
            fusedLocationClient.lastLocation.addOnSuccessListener { location ->

                val lat = location?.latitude ?: DEFAULT_LATITUDE
                val lon = location?.longitude ?: DEFAULT_LONGITUDE
                Log.v("[TAG]", "$lat - $lon")
                currentPosition = LatLng(lat, lon)
                Log.v("[Map mode]", currentPosition.toString())
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(lat, lon), 14f))

                Log.v(MAP_ACTIVITY_TAG, "Debugging list")
                Log.v(MAP_ACTIVITY_TAG, "myLocationClick")
                Log.v(MAP_ACTIVITY_TAG, visualizationTaskExtList.filter { it.gid == 228 }.map {
                    Pair(
                        it.id_togo,
                        it.state
                    )
                }.toString())

                // Redraws so the enabling colours follow the new position.
                mapUpdateOperations()
            }
        }

        return true
    }


    /**
     * Only the first three flags are stored, as the active, completed and expired filters. The
     * flags take effect through mapUpdateOperations, which rebuilds the visible list from the
     * database.
     */
    override fun setFilters(
        filter1: Boolean,
        filter3: Boolean,
        filter4: Boolean,
        orderState: Boolean,
        orderDeadline: Boolean,
        orderDistance: Boolean
    ) {


        this.filterActive = filter1
        this.filterCompleted = filter3
        this.filterExpired = filter4

        Log.v("$MAP_ACTIVITY_TAG" + "List", availableTaskExtList.toString())

        updateEnabledTask()

        visualizationTaskExtList = visualizationTaskExtList.sortedBy { it.state }.toMutableList()
        Log.v(MAP_ACTIVITY_TAG, "Debugging list")
        Log.v(MAP_ACTIVITY_TAG, "setFilters")

        Log.v(MAP_ACTIVITY_TAG, visualizationTaskExtList.filter { it.gid == 228 }.map {
            Pair(
                it.id_togo,
                it.state
            )
        }.toString())

        mapUpdateOperations()



    }

    /**
     * Places a marker at the centre of the bounding box of the polygon's outer ring, the first
     * list in geometryObject. This is the box centre, not the polygon's centroid.
     */
    private fun setTaskMarkers(item: GeoJsonFeature) {
        val geometry = item.geometry

        //Parse the geoJsonFeature object to get the center of the field --> pointsList
        val itemGeom = geometry?.geometryObject

        Log.v("[MapFragment]toString", itemGeom.toString())
        val pointsList = ArrayList<LatLng>()
        if (itemGeom != null) {
            Log.v("[MapFragment]toString", itemGeom.javaClass.toString())
            // The cast assumes polygon coordinates. Other geometry types throw ClassCastException
            // here.
            for (i in (itemGeom as ArrayList<*>)[0] as ArrayList<*>) {
                val latLong = i as LatLng
                Log.v("[MapFragment]toString", latLong.toString())
                pointsList.add(latLong)
            }
        }

        val builder = LatLngBounds.builder()

        // Add the field vertices to the bounds
        for (point in pointsList) {
            builder.include(point)
        }

        val optionMarker = MarkerOptions()

        // build throws IllegalStateException when no point was included, for example when the
        // geometry is null.
        val bounds = builder.build()


        val fieldCenter = bounds.center


        val marker = googleMap.addMarker(
            optionMarker.position(fieldCenter).title("Field").snippet(
                "Crop Description"
            )
        )
        // The tag stores the gid, so a marker can be matched back to its field.
        marker.tag = item.getProperty("gid").toInt()
    }


    /**
     * A flag set to false removes its states. With filter1 false, filter3 true and filter4 false,
     * only COMPLETED, COMPLETED_AND_UPLOADED and any state not named here remain.
     */
    fun updateTaskForMapList(
        filter1: Boolean,
        filter3: Boolean,
        filter4: Boolean,
        orderType: Int
    ) {


        val orderedObjects =
            geoObjectsMap.entries.sortedBy { it.value.lastObservedDistance }.map { it.key }

        // Rebuilt from fresh copies of availableTaskExtList, so earlier filtering never compounds.
        // Turning a filter back on brings those tasks back.
        visualizationTaskExtList = availableTaskExtList.map { it.copy() }.toMutableList()

        visualizationTaskExtList = visualizationTaskExtList
            .asSequence()
            .filter { filter1 || it.state != STATE.ENABLED.value }
            .filter { filter1 || it.state != STATE.TODO.value }
            .filter { filter3 || it.state != STATE.COMPLETED.value }
            .filter { filter3 || it.state != STATE.COMPLETED_AND_UPLOADED.value }
            .filter { filter4 || it.state != STATE.EXPIRED.value }
            .sortedBy { it.geo_object_name }
            .toMutableList()
    }

    /**
     * geodesic false treats the polygon edges as rhumb lines, not as great-circle arcs.
     */
    private fun checkPresenceInField(position: LatLng, pointsList: List<LatLng>): Boolean {
        return PolyUtil.containsLocation(position, pointsList, false)
    }

    /**
     * The constructor gets the enabling and filter values, and the task ids and gid travel in the
     * arguments bundle. When the framework recreates a fragment, it restores the bundle but not
     * constructor arguments.
     */
    private fun showTaskOnFieldBottomSheet(
        tasksOnField: List<Int>,
        enabledState: Boolean,
        geoObjectID: Int
    ) {

        taskOnFieldBottomSheetFragment = TaskOnFieldBottomSheetFragment(
            enabledState,
            geoObjectID,
            filterActive,
            filterCompleted,
            filterExpired
        )


        val tasksOnFieldArrayList = ArrayList<Int>()
        tasksOnFieldArrayList.addAll(tasksOnField)
        val bundle = Bundle()
        bundle.putIntegerArrayList("task_list", tasksOnFieldArrayList)
        bundle.putInt("gid", geoObjectID)
        taskOnFieldBottomSheetFragment.arguments = bundle
        val mapFragment = childFragmentManager
            .findFragmentById(R.id.map_mode_fragment) as SupportMapFragment
        // Shown through childFragmentManager, so the sheet belongs to this fragment. The filter
        // sheet and the empty-field sheet use the parent manager instead.
        taskOnFieldBottomSheetFragment.show(childFragmentManager, taskOnFieldBottomSheetFragment.tag)


    }

    private fun showMapFiltersBottomSheet() {
        // The same instance is reused for every opening, so it keeps the target set in
        // onViewCreated.
        mapBottomSheetFragment.show(requireFragmentManager(), mapBottomSheetFragment.tag)
    }

    /**
     * The empty-field sheet gets only the gid and the enabling flag. It is shown under this
     * fragment's own tag.
     */
    private fun showEmptyFieldBottomSheet(gid: Int, enabledState: Boolean) {
        val bundle = Bundle()
        bundle.putInt("gid", gid)
        bundle.putBoolean("isEnabled", enabledState)
        val fieldBottomSheet = EmptyFieldBottomSheetFragment()
        fieldBottomSheet.arguments = bundle
        fieldBottomSheet.show(requireFragmentManager(), tag)
    }



    companion object {
        private const val MAP_ACTIVITY_TAG = "[MapFragment]"
        /**
         * Outline width in pixels for every field polygon.
         */
        private const val STROKE_POLYGON_WIDTH_VALUE = 6f
    }


}
