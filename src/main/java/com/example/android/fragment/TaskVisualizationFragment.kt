package com.example.android.fragment

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.example.android.R
import com.example.android.activity.MainActivity
import com.example.android.activity.SingleTaskActivity
import com.example.android.adapter_and_holder.TaskListAdapter
import com.example.android.model.OperationalGeoObject
import com.example.android.model.TaskOnGeoObjectExtended
import com.example.android.utility.DbOpenHelper
import com.example.android.utility.GEO_OBJECT_TYPE
import com.example.android.utility.ORDER_TYPE
import com.example.android.utility.STATE
import com.example.android.utility.TASK_IDS
import com.example.android.utility.TASK_TYPE
import com.example.android.utility.parseGeoJsongeometry
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.PolyUtil
import com.google.maps.android.data.Point
import com.google.maps.android.data.geojson.GeoJsonPolygon

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.InputStream
import java.sql.Timestamp

import org.jetbrains.anko.support.v4.startActivity
import org.json.JSONObject

/**
 * Open so subclasses can assign googleMap and call the protected renderPolygonCenters; every
 * member that touches googleMap needs it assigned first.
 */
open class TaskVisualizationFragment : Fragment(), SetFilterInterface {

    /**
     * Keeps the default coordinates until a location callback replaces them, so distances and
     * containment checks made earlier are measured from this fixed point.
     */
    var currentPosition: LatLng = LatLng(DEFAULT_LATITUDE, DEFAULT_LONGITUDE)
    /**
     * Accuracy radius in meters of the last fix; the default of 1000 is above the 50 meter limit
     * in taskItemClicked, so a missing fix counts as inaccurate.
     */
    var currentLocationAccuracy: Double = DEFAULT_ACCURACY

    /**
     * Set to this fragment in onCreate; being lateinit, reading it before onCreate throws.
     */
    lateinit var callback: SetFilterInterface

    /**
     * Keyed by the first value of each database row read in onCreate and looked up by task gid
     * elsewhere; computeDistancesFromFields changes the stored objects in place.
     */
    val geoObjectsMap = mutableMapOf<Int, OperationalGeoObject>()

    lateinit var googleMap: GoogleMap
    lateinit var fusedLocationClient: FusedLocationProviderClient

    /**
     * Lets callers test the lateinit googleMap before calling renderPolygonCenters or
     * requestPermission, which throw if it was never assigned.
     */
    fun isMapInstantiated(): Boolean {
        return this::googleMap.isInitialized
    }


    companion object {
        const val DEFAULT_LATITUDE = 44.1476
        const val DEFAULT_LONGITUDE = 12.2356
        const val DEFAULT_ACCURACY = 1000.0

        const val FAKE_LOCATION_INSIDE = true

        /**
         * Used for every permission request here, so the activity's permission result callback can
         * tell these requests apart.
         */
        const val LOCATION_PERMISSION_REQUEST_CODE = 1
    }



    /**
     * Source list whose states updateEnabledTask recomputes; that method swaps in a new list
     * rather than editing this one.
     */
    var availableTaskExtList: List<TaskOnGeoObjectExtended> = emptyList()
    /**
     * List shown in the RecyclerView; updateList replaces it with a filtered copy of itself, so
     * entries it drops stay gone until another list is assigned here.
     */
    var visualizationTaskExtList: MutableList<TaskOnGeoObjectExtended> = mutableListOf()

    // --------------------------------------------------------------------------------
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        callback = this
        Log.v("[Viz mode]", "oncreate")

        // GeoObjects management
        val myDb = requireActivity().let { DbOpenHelper.getInstance(it) }
        // Each row is a triple: the key, a nullable GeoJSON feature string whose geometry object
        // is parsed, and the type stored on the model. A malformed string, or one without a
        // geometry key, makes JSONObject throw and aborts onCreate.
        myDb.getOperationalGeoObjectInfo()
            .forEach {

                // get geometryObj
                val parsedGeometry = if(it.second == null) {
                    null
                } else {
                    val geoObj: JSONObject = JSONObject(it.second!!).getJSONObject("geometry")
                    parseGeoJsongeometry(geoObj)
                }

                // compute the center lat lng for marker mapping
                val geometryCenter = if(it.second == null) {
                    null
                } else {
                    when(parsedGeometry?.geometryType) {
                        "Polygon" -> computePolygonCenter((parsedGeometry as GeoJsonPolygon).outerBoundaryCoordinates)
                        "Point" -> (parsedGeometry as Point).geometryObject
                        else -> null
                    }
                }


                // lastObservedDistance starts null and is only filled later by
                // computeDistancesFromFields.
                geoObjectsMap[it.first] = OperationalGeoObject(
                    it.first, // gid
                    it.second, // object
                    parsedGeometry, // parsedGeom
                    geometryCenter, // geometryCenter
                    null, // lastObservedDistance
                    it.third // type
                )

            }

        Log.v("[TaskViz]", "OperationalObjects")
        geoObjectsMap.forEach {
            Log.v(it.key.toString(), it.value.toString())
        }

        // Position management
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(requireActivity())

        // Without fine location permission the request is only started and no location is read
        // here, so the position stays at the defaults and no distances are computed by this call.
        if (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                requireActivity(),
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                LOCATION_PERMISSION_REQUEST_CODE
            )
        } else {
            // The listener runs later on the main thread, so distances are filled in after
            // onCreate returns. A null location falls back to all three defaults, including the
            // 1000 meter accuracy.
            fusedLocationClient.lastLocation.addOnSuccessListener { location ->
                // Got last known location. In some rare situations this can be null.
                val loc_lat = location?.latitude ?: DEFAULT_LATITUDE
                val loc_long = location?.longitude ?: DEFAULT_LONGITUDE

                Log.v("[Position Update]","$loc_lat $loc_long")
                currentPosition = LatLng(loc_lat, loc_long)
                currentLocationAccuracy = location?.accuracy?.toDouble() ?: DEFAULT_ACCURACY
                Log.v("[Position Update]", "$currentLocationAccuracy")

                // Must come after currentPosition is assigned, because every distance is measured
                // from it.
                computeDistancesFromFields()

                Log.v("[TaskViz]", "WithDistances")
                geoObjectsMap.forEach {
                    Log.v(it.key.toString(), it.value.toString())
                }
            }
        }

    }

    // --------------------------------------------------------------------------------
    fun taskItemClicked(taskItem: TaskOnGeoObjectExtended) {
        Log.v("[TaskViz] go", taskItem.geo_object_name)
        Log.v("[TaskViz] task", taskItem.task_name)
        Log.v("[TaskViz] gid", taskItem.gid.toString())
        Log.v("[TaskViz] togo", taskItem.id_togo.toString())
        Log.v("[TaskViz] st", taskItem.state.toString())
        Log.v("[TaskViz] us", taskItem.user_id.toString())

        if(taskItem.state == STATE.TODO.value || taskItem.state == STATE.ENABLED.value) {

            if (activity is MainActivity) {
                val currentActivity = (activity as MainActivity)

                //DB open helper istance
                val myDb = DbOpenHelper.getInstance(currentActivity)

                // query if the task requires GPS
                val requires_gps: Boolean = myDb.isGpsRequired(taskItem.id_task)

                // check if phone's GPS is actually enabled
                val locationEnabled = isLocationEnabled(currentActivity)

                // isLocationEnabled is true when either the GPS or the network provider is on, so
                // this branch is also taken with network location alone.
                when(locationEnabled) {
                    // GPS ENABLED
                    true -> {
                        // check if fine location permission was granted
                        if(ContextCompat.checkSelfPermission(
                                requireContext(),
                                Manifest.permission.ACCESS_FINE_LOCATION
                            ) != PackageManager.PERMISSION_GRANTED
                        ) {
                            // With permission missing, the tap only triggers the request; nothing
                            // opens, and the user must tap again after granting.
                            ActivityCompat.requestPermissions(
                                requireActivity(),
                                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                                LOCATION_PERMISSION_REQUEST_CODE
                            )
                        } else {
                            // save last or current position and current accuracy
                            fusedLocationClient.lastLocation.addOnSuccessListener { location ->
                                // Got last known location. In some rare situations this can be null.
                                val loc_lat = location?.latitude ?: DEFAULT_LATITUDE
                                val loc_long = location?.longitude ?: DEFAULT_LONGITUDE

                                Log.v("[Position for task]", "$loc_lat $loc_long")
                                // Overwrites the shared position and accuracy, so later distance
                                // and enabling checks elsewhere also see this fix.
                                currentPosition = LatLng(loc_lat, loc_long)
                                currentLocationAccuracy = location?.accuracy?.toDouble() ?: DEFAULT_ACCURACY

                                // check current location accuracy
                                val accuracyFlag = currentLocationAccuracy < 50


                                // accuracy is OK -> go to SingleTaskActivity and SavePoint to local DB
                                if(accuracyFlag) {

                                    // for ENABLED task start the corresponding singleTaskActivity
                                    if(taskItem.state == STATE.ENABLED.value) {
                                        // Reached when accuracy is under 50 meters: a fix reported
                                        // at 12.0 passes, while a null fix gets 1000.0 and takes
                                        // the branch below. ENABLED tasks open directly, with the
                                        // measured position and accuracy as extras.
                                        startActivity<SingleTaskActivity>(
                                            "togo_id" to taskItem.id_togo,
                                            "scheduled" to TASK_TYPE.SCHEDULED.value,
                                            "gid" to taskItem.gid,
                                            "task_position" to currentPosition,
                                            "position_accuracy" to currentLocationAccuracy
                                        )

                                    // start the dialog warning and then go to singletaskactivity
                                    } else {
                                        currentActivity.showConfirmationDialog(
                                            R.string.string_title_dialog,
                                            R.string.field_alert_dialog_message,
                                            DialogInterface.OnClickListener { dialog, which ->
                                                startActivity<SingleTaskActivity>(
                                                    "togo_id" to taskItem.id_togo,
                                                    "scheduled" to TASK_TYPE.SCHEDULED.value,
                                                    "gid" to taskItem.gid,
                                                    "task_position" to currentPosition,
                                                    "position_accuracy" to currentLocationAccuracy
                                                )
                                            })
                                    }

                                // accuracy is NOT OK
                                } else if(!accuracyFlag){

                                    // requires GPS for this task -> show alert dialog
                                    if(requires_gps) {
                                        // At 50 meters or worse, only tasks for which
                                        // isGpsRequired is true are refused; the others open with
                                        // the imprecise position, exactly as in the accurate
                                        // branch.
                                        currentActivity.showAlertDialog(R.string.error_position_accuracy)

                                    // does NOT require GPS
                                    } else {

                                        // for ENABLED task start the corresponding singleTaskActivity
                                        if(taskItem.state == STATE.ENABLED.value) {
                                            startActivity<SingleTaskActivity>(
                                                "togo_id" to taskItem.id_togo,
                                                "scheduled" to TASK_TYPE.SCHEDULED.value,
                                                "gid" to taskItem.gid,
                                                "task_position" to currentPosition,
                                                "position_accuracy" to currentLocationAccuracy
                                            )

                                            // start the dialog warning and then go to singletaskactivity
                                        } else {
                                            currentActivity.showConfirmationDialog(
                                                R.string.string_title_dialog,
                                                R.string.field_alert_dialog_message,
                                                DialogInterface.OnClickListener { dialog, which ->
                                                    startActivity<SingleTaskActivity>(
                                                        "togo_id" to taskItem.id_togo,
                                                        "scheduled" to TASK_TYPE.SCHEDULED.value,
                                                        "gid" to taskItem.gid,
                                                        "task_position" to currentPosition,
                                                        "position_accuracy" to currentLocationAccuracy
                                                    )
                                                })
                                        }
                                    }
                                }

                                Log.v("[Position acc for task]", "$currentLocationAccuracy")
                            }
                        }
                    }

                    // GPS DISABLED
                    false -> {
                        // requires GPS -> show alert dialog
                        if(requires_gps) {
                            // With location off, tasks that need GPS are refused, and the rest
                            // open with null position and accuracy extras.
                            currentActivity.showAlertDialog(R.string.error_position_enabled)

                        // does NOT require GPS
                        } else {

                            // for ENABLED task start the corresponding singleTaskActivity
                            if(taskItem.state == STATE.ENABLED.value) {
                                startActivity<SingleTaskActivity>(
                                    "togo_id" to taskItem.id_togo,
                                    "scheduled" to TASK_TYPE.SCHEDULED.value,
                                    "gid" to taskItem.gid,
                                    "task_position" to null,
                                    "position_accuracy" to null
                                )

                                // start the dialog warning and then go to singletaskactivity
                            } else {
                                currentActivity.showConfirmationDialog(
                                    R.string.string_title_dialog,
                                    R.string.field_alert_dialog_message,
                                    DialogInterface.OnClickListener { dialog, which ->
                                        startActivity<SingleTaskActivity>(
                                            "togo_id" to taskItem.id_togo,
                                            "scheduled" to TASK_TYPE.SCHEDULED.value,
                                            "gid" to taskItem.gid,
                                            "task_position" to null,
                                            "position_accuracy" to null
                                        )
                                    })
                            }
                        }
                    }
                }
            }


        } else if(taskItem.state == STATE.COMPLETED.value){
            // Completed tasks open in recap mode, passing only togo_id and the show_recap flag; no
            // location or GPS check applies.
            startActivity<SingleTaskActivity>("togo_id" to taskItem.id_togo, "show_recap" to true)
        } else if(taskItem.state == STATE.COMPLETED_AND_UPLOADED.value){
            startActivity<SingleTaskActivity>("togo_id" to taskItem.id_togo, "show_recap" to true)
        }
    }

    /**
     * Reads provider settings only, not permission; one enabled provider, GPS or network, is
     * enough for true.
     */
    private fun isLocationEnabled(mContext: Context): Boolean {
        val lm = mContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(
            LocationManager.NETWORK_PROVIDER
        )
    }

    /**
     * Opens the file named by the fields_file_path resource inside the app's internal files
     * directory. It throws FileNotFoundException if that file is absent, and the caller must close
     * the returned stream.
     */
    @Throws(FileNotFoundException::class)
    fun readGeoJsonFieldFile(context: Context): InputStream {
        val file = File(context.filesDir, getString(R.string.fields_file_path))
        return FileInputStream(file)
    }




    /**
     * Returns the midpoint of the smallest bounding box that holds every point. For example,
     * extreme latitudes of 44.0 and 44.2 give 44.1, however many vertices crowd one side. An empty
     * list makes build throw IllegalStateException.
     */
    private fun computePolygonCenter(points: List<LatLng>): LatLng {
        val latLngBoundsBuilder = LatLngBounds.builder()

        for(point in points) {
            latLngBoundsBuilder.include(point)
        }

        val latLngBounds = latLngBoundsBuilder.build()

        return latLngBounds.center
    }

    /**
     * Adds one plain marker for each object whose type equals the polygon value and whose center
     * was computed. Markers are only ever added, so calling this twice draws each one twice.
     */
    protected fun renderPolygonCenters() {
        //get polygon geoObjects
        val filteredGeometry: Map<Int, OperationalGeoObject> = geoObjectsMap
            .filter{ it.value.type == GEO_OBJECT_TYPE.POLYGON.value }
            .filter{ it.value.center != null }



        filteredGeometry.forEach{
            val markerOptions = MarkerOptions()

            googleMap.addMarker(
                markerOptions.position(
                    it.value.center!!
                )
            )
        }
    }


    // --------------------------------------------------------------------------------
    // update list (global)
    fun updateList(
        filter1: Boolean,
        filter2: Boolean,
        filter3: Boolean,
        filter4: Boolean,
        orderType: Int
    ) {
        // Collects keys in ascending distance order for the log lines below; sortedBy puts null
        // distances first.
        val sortedGID: MutableList<Int> = mutableListOf<Int>()

        geoObjectsMap.entries.sortedBy{it.value.lastObservedDistance}.forEach{
            sortedGID.add(it.key)
        }

        Log.v("[TaskViz]", "Ordered")
        sortedGID.forEach{
            Log.v("[TaskViz]", it.toString())
            Log.v("[TaskViz]", geoObjectsMap[it]?.lastObservedDistance.toString())
            Log.v("[TaskViz]", geoObjectsMap[it]?.parsedGeom.toString())
        }


        // filter visualization depending on filter flags
        visualizationTaskExtList = visualizationTaskExtList.asSequence()
            .filter { filter1 || it.state != STATE.ENABLED.value }
            .filter { filter2 || it.state != STATE.TODO.value }
            .filter { filter3 || it.state != STATE.COMPLETED.value }
            .filter { filter3 || it.state != STATE.COMPLETED_AND_UPLOADED.value }
            .filter { filter4 || it.state != STATE.EXPIRED.value }
            .toMutableList()
        visualizationTaskExtList = sortByCustomParameter(visualizationTaskExtList, orderType).toMutableList()

        Log.v("[MapFragment]", currentPosition.toString())
        val distances: List<Float?> = geoObjectsMap.values.map{it.lastObservedDistance}
        Log.v("[MapFragment]", distances.toString())
        Log.v("RECYCLER", "TaskVizFrag")
        Log.v("[TaskMode]", "States: "+visualizationTaskExtList.map{it.state}.toString())

        // re-draw list
        val recyclerView : RecyclerView? = requireView().findViewById<RecyclerView>(R.id.pending_tasks_recycler_view)
        // If the view has no such recycler, nothing is redrawn, and requireView throws when no
        // view exists. Each call sets a new adapter that sends taps to taskItemClicked.
        recyclerView?.apply {
            adapter = TaskListAdapter(context, visualizationTaskExtList, { taskItem -> taskItemClicked(taskItem) })
        }
    }

    // --------------------------------------------------------------------------------

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Unknown order types return the list unchanged, and STATE sorts by the numeric state value.
     * DEADLINE parses end_timestamp with Timestamp.valueOf, which throws IllegalArgumentException
     * unless the text is in yyyy-mm-dd hh:mm:ss form.
     */
    private fun sortByCustomParameter(
        taskList: List<TaskOnGeoObjectExtended>,
        ordertype: Int
    ): List<TaskOnGeoObjectExtended> {
        if (ordertype == ORDER_TYPE.STATE.value) {
            return taskList.sortedBy { it.state }.toMutableList()
        } else if (ordertype == ORDER_TYPE.DEADLINE.value) {
            return taskList.sortedBy { Timestamp.valueOf(it.end_timestamp).time }.toMutableList()
        } else if (ordertype == ORDER_TYPE.DISTANCE.value) {
            // DISTANCE maps each gid to its rank in distance order, with nulls first. For example,
            // distances {7: 30, 3: 12, 9: null} give 9, 3 and 7 the ranks 0, 1 and 2, so a task on
            // gid 3 comes before one on gid 7. A gid missing from the map gets a null rank and
            // comes first, and ties keep their input order.
            val orderedIds: MutableList<Int> = mutableListOf<Int>()
            geoObjectsMap.entries.toMutableList().sortedBy{it.value.lastObservedDistance}.forEach{
                orderedIds.add(it.key)
            }

            // Orders the tasks according to the position of their gid in the ordered ids
            return taskList.sortedBy { task ->
                orderedIds.withIndex().associate { it.value to it.index }[task.gid]
            }.toMutableList()

        }
        return taskList
    }


    /**
     * Stores in each object that has a center its distance in meters from currentPosition, using
     * Location.distanceTo. Objects without a center keep their old value, which is null to begin
     * with.
     */
    fun computeDistancesFromFields() {

        Log.v("[TaskViz]", "Compute distances")
        // filter builds a new map, so writing back into geoObjectsMap during the loop does not
        // disturb the iteration; the write puts back the same object that was just changed.
        geoObjectsMap.filter{ it.value.center != null }.forEach {

            Log.v("[TaskViz]", "from " + currentPosition.toString())
            Log.v("[TaskViz]", "to " + it.value.center.toString())

            val loc1 = Location("")
            loc1.latitude = it.value.center!!.latitude
            loc1.longitude = it.value.center!!.longitude

            val loc2 = Location("")
            loc2.latitude = currentPosition.latitude
            loc2.longitude = currentPosition.longitude

            // Compute distance
            it.value.lastObservedDistance = loc1.distanceTo(loc2)
            Log.v("[TaskViz]", "key " + it.key)
            Log.v("[TaskViz]", "dist " + it.value.lastObservedDistance)

            geoObjectsMap[it.key] = it.value
            Log.v("[TaskViz]", "updated " + geoObjectsMap[it.key]?.lastObservedDistance)
        }

    }


    /**
     * Works on copy() results and then assigns them, so the items of the previous list keep their
     * old states.
     */
    fun updateEnabledTask() {

        // Get a copy of the current list
        val tempTaskList = availableTaskExtList.map{ x -> x.copy() }.toMutableList()

        // Enable all tasks whose position is compatible with current position; a task enabled
        // for an earlier position starts again from TODO.
        for(taskItem in tempTaskList) {
            if (taskItem.state == STATE.ENABLED.value) taskItem.state = STATE.TODO.value
            if (checkEnablingPosition(taskItem.gid) && taskItem.state == STATE.TODO.value){
                taskItem.state = STATE.ENABLED.value
            }

            if(taskItem.id_task == TASK_IDS.TRAP_INSTALLATION.value && taskItem.state == STATE.TODO.value) {
                taskItem.state = STATE.ENABLED.value
            }


        }
        // Assign the list
        availableTaskExtList = tempTaskList

    }

    // --------------------------------------------------------------------------------
    // request permission
    fun requestPermission(permissionType: String, requestCode: Int) {

        // Granted permission turns on the map's my-location layer, which needs googleMap assigned.
        // Otherwise the request is started and the layer is left off here.
        val permission = ContextCompat.checkSelfPermission(requireContext(), permissionType)

        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(requireActivity(), arrayOf(permissionType), requestCode)
        } else {
            googleMap.setMyLocationEnabled(true)
        }
    }



    /**
     * Unknown gids, and types other than point or polygon, give false. Point checks use the stored
     * distance, so they rely on computeDistancesFromFields having run since the last position
     * change, while polygon checks read currentPosition directly.
     */
    fun checkEnablingPosition (gid: Int) : Boolean {
        return when(geoObjectsMap[gid]?.type) {

            // COMPARE POINTS
            GEO_OBJECT_TYPE.POINT.value -> checkProximityToPoint(gid)

            // CHECK IF CONTAINED IN AREA
            GEO_OBJECT_TYPE.POLYGON.value -> checkPositionInField(gid)

            // DEFAULT
            else -> false
        }
    }

    private fun checkPositionInField(gid: Int): Boolean {
        geoObjectsMap[gid]?.parsedGeom?.let {
            // Tests currentPosition against the outer ring only, so holes are ignored, and with
            // geodesic false the edges are rhumb lines. A missing object or null geometry gives
            // false.
            return PolyUtil.containsLocation(currentPosition, (it as GeoJsonPolygon).outerBoundaryCoordinates, false)
        }

        return false
    }

    /**
     * True only when a distance is stored and is at most 50 meters: 50.0 passes and 50.1 fails.
     */
    private fun checkProximityToPoint(gid: Int): Boolean {
        if(geoObjectsMap[gid]?.lastObservedDistance != null) {
            if(geoObjectsMap[gid]?.lastObservedDistance!! <= 50) {
                return true
            }
        }
        return false
    }


    /**
     * Returns one of two fixed coordinates chosen by inField, without reading the device location.
     */
    fun getFakeLocation(inField: Boolean) : LatLng {

        return when(inField) {
            true -> LatLng(44.165027666479, 12.2590457865101)
            false -> LatLng(44.165, 12.2598)
        }

    }



    override fun setFilters(
        filter1: Boolean,
        filter3: Boolean,
        filter4: Boolean,
        orderState: Boolean,
        orderDeadline: Boolean,
        orderDistance: Boolean
    ) {
        TODO("not implemented")
    }

}
