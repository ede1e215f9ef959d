/*
 * Shows a bottom sheet for one site on the field map: the site and its culture as a title, and
 * that site's tasks as a list that can be tapped. onCreate does the data work first. It asks the
 * fused location client for a last known position, loads the site's tasks from DbOpenHelper,
 * filters them by the three state flags and reads the site and culture names. onViewCreated then
 * builds the title and binds the list to a TaskListAdapter. Taps on a task row or on the new-task
 * button check location services, permission and accuracy, and then start SingleTaskActivity with
 * extras, sometimes only after a confirmation dialog from MainActivity.
 */
package com.example.android.fragment.bottom_sheet

import android.Manifest.permission
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.android.R
import com.example.android.activity.MainActivity
import com.example.android.activity.SingleTaskActivity
import com.example.android.adapter_and_holder.TaskListAdapter
import com.example.android.model.TaskOnGeoObjectExtended
import com.example.android.utility.DbOpenHelper
import com.example.android.utility.STATE
import com.example.android.utility.TASK_TYPE
import com.example.android.fragment.TaskVisualizationFragment.Companion.DEFAULT_ACCURACY
import com.example.android.fragment.TaskVisualizationFragment.Companion.DEFAULT_LATITUDE
import com.example.android.fragment.TaskVisualizationFragment.Companion.DEFAULT_LONGITUDE
import com.example.android.fragment.TaskVisualizationFragment.Companion.LOCATION_PERMISSION_REQUEST_CODE
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import org.jetbrains.anko.sdk27.coroutines.onClick

/**
 * The no-argument constructor leaves the defaults below (gid -1, every filter false), so the data
 * shown depends on the secondary constructor having been used.
 */
class TaskOnFieldBottomSheetFragment() : BottomSheetDialogFragment() {

    /**
     * Both fields are shared by all the location callbacks. Each callback overwrites them, and the
     * latest values are what go into the task_position and position_accuracy extras.
     */
    var currentPosition = LatLng(DEFAULT_LATITUDE, DEFAULT_LONGITUDE)
    var currentLocationAccuracy = DEFAULT_ACCURACY
    private lateinit var cultureName:String
    private lateinit var cultureType:String
    private lateinit var geoObjectName:String
    private var availableTaskExtList: List<TaskOnGeoObjectExtended> = emptyList()
    /**
     * Assigned in onCreate, before the click listeners that read it are installed in
     * onViewCreated.
     */
    lateinit var fusedLocationClient: FusedLocationProviderClient

    /**
     * Site id used to select tasks and names from the database. It is also passed as the gid extra
     * when a new task is created.
     */
    @JvmField
    var gid= -1
    @JvmField
    var isEnabled= false
    private var filterActive = false
    private var filterCompleted = false
    private var filterExpired = false

    /**
     * Delegates to the no-argument constructor first, then stores the site id, the enabled flag
     * and the three state filters read by onCreate.
     */
    constructor(enabledFlag: Boolean, targetGid: Int, active: Boolean, completed: Boolean, expired: Boolean) : this() {
        isEnabled = enabledFlag
        gid = targetGid
        filterActive = active
        filterCompleted = completed
        filterExpired = expired
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keeps this instance, and with it the fields set by the secondary constructor, across
        // configuration changes; onCreate is then not run again for the retained instance.
        retainInstance = true

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(requireActivity())
        // Without fine location permission, the request is sent through the host activity, so the
        // result arrives there. No position is fetched now, and the position stays at the
        // defaults.
        if ((ContextCompat.checkSelfPermission(requireContext(), permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(
                requireActivity(),
                arrayOf(permission.ACCESS_FINE_LOCATION),
                LOCATION_PERMISSION_REQUEST_CODE
            )
        } else {

            // lastLocation completes asynchronously and may give null. Each coordinate and the
            // accuracy then fall back to their defaults, so currentPosition is never left unset.
            fusedLocationClient.lastLocation.addOnSuccessListener { location: Location? ->
                val lat = location?.latitude ?: DEFAULT_LATITUDE
                val lng = location?.longitude ?: DEFAULT_LONGITUDE
                Log.v("[Position Update]", "$lat $lng")
                currentPosition = LatLng(lat, lng)
                // Accuracy is the Location radius in meters, widened from Float to Double so it
                // can be compared with the threshold of 100 used in taskItemClicked.
                currentLocationAccuracy =location?.accuracy?.toDouble() ?: DEFAULT_ACCURACY
                Log.v("[Position Update]", currentLocationAccuracy.toString())
            }
        }

        // Get the arguments from the Bundle object.
        val ctx = requireContext()
        // The same helper is fetched again in taskItemClicked through the activity context.
        val myDb = DbOpenHelper.getInstance(ctx)
        val taskList = arguments?.getIntegerArrayList("task_list") as ArrayList<Int>

        // Debug output of the received argument and flag.
        Log.v("[BottomMap]", taskList.toString())
        Log.v("[BottomMap]", isEnabled.toString())

        // Fill the list with the tasks associated with the selected geoObject.
        availableTaskExtList = myDb.getTaskOnGeoObjectExtended().filter { it.gid == gid }
        availableTaskExtList =
            availableTaskExtList
                .filter { filterActive || it.state != STATE.ENABLED.value }
                .filter { filterActive || it.state != STATE.TODO.value }
                .filter { filterCompleted || it.state != STATE.COMPLETED.value }
                .filter { filterCompleted || it.state != STATE.COMPLETED_AND_UPLOADED.value }
                .filter { filterExpired || it.state != STATE.EXPIRED.value }
                .sortedBy { it.state }
        // Changes only the state field of the loaded items, after filtering and sorting; nothing
        // is written to the database here, so the row order from sortedBy is kept.
        if(isEnabled){
            for (taskItem in availableTaskExtList) {
                if (taskItem.state == STATE.TODO.value) taskItem.state = STATE.ENABLED.value
            }
        }

        // Null names become empty strings. onViewCreated relies on this when it decides whether to
        // add the culture line.
        val (name, type) = myDb.getCultureNameAndCultureTypeNameByGid(gid)
        cultureName = name ?: ""
        cultureType = type ?: ""

        // Retrieve some attributes from the database.
        geoObjectName = myDb.getGeoObjectNameByGid(gid)
    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the dialog fragment attaches the returned view itself.
        return inflater.inflate(R.layout.task_on_field_bottom_sheet,
            container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Show the clicked geoobject
        val vizString = StringBuilder().apply {
            // The title has the site label and name, plus a second line with the culture label,
            // name and type only when cultureName is non-empty. An empty cultureType just leaves a
            // trailing space.
            append(getString(R.string.site))
            append(" $geoObjectName")
            if (cultureName.isNotEmpty()) {
                append("\n")
                append(getString(R.string.culture))
                append(" $cultureName $cultureType")

            }
        }
        // The safe call skips the assignment if the layout has no view with this id.
        view.findViewById<TextView>(R.id.text_view_title_bottom_sheet)?.text = vizString
        // Add a divider in the recyclerView.
        requireView().findViewById<RecyclerView>(R.id.task_on_field_recycler_view)
            .addItemDecoration(DividerItemDecoration(requireContext(),
                DividerItemDecoration.VERTICAL))

        // Fill the recyclerView with the list of tasks.
        requireView().findViewById<RecyclerView>(R.id.task_on_field_recycler_view).layoutManager =
            LinearLayoutManager(requireContext())
        // Each row tap is sent to taskItemClicked with the item shown in that row.
        requireView().findViewById<RecyclerView>(R.id.task_on_field_recycler_view).adapter = TaskListAdapter(
            requireView().findViewById<RecyclerView>(R.id.task_on_field_recycler_view).context,
            availableTaskExtList
        )
        { taskItem : TaskOnGeoObjectExtended -> taskItemClicked(taskItem ) }

        // This button permits to add an arbitrary task on the site exactly
        // where the user is located.
        val newTaskButton =  requireView().findViewById<ImageButton>(R.id.button_new_manual_task)

        // Create a new arbitrary task on the site exactly where the user is located.
        newTaskButton.onClick {
            // The dialogs used below belong to MainActivity, so in any other host activity the
            // button does nothing.
            if (activity is MainActivity ) {
                val mainActivity = activity as MainActivity
                // Checks only whether the GPS or network provider is switched on; permission is
                // checked separately below.
                val isLocationEnabled = isLocationEnabled( mainActivity )
                if (isLocationEnabled) {
                    // Without permission, only the request is made; the user has to tap again
                    // after granting it.
                    if ((ContextCompat.checkSelfPermission(requireContext(), permission.ACCESS_FINE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED)) {
                        ActivityCompat.requestPermissions(
                            requireActivity(),
                            arrayOf(permission.ACCESS_FINE_LOCATION),
                            LOCATION_PERMISSION_REQUEST_CODE
                        )
                    } else {
                        // A fresh last location is read at each tap, so the new task gets the
                        // current position rather than the one taken in onCreate.
                        fusedLocationClient.lastLocation.addOnSuccessListener { location: Location? ->
                            val lat = location?.latitude ?: DEFAULT_LATITUDE
                            val lng = location?.longitude ?: DEFAULT_LONGITUDE
                            currentPosition = LatLng(lat, lng)
                            currentLocationAccuracy = location?.accuracy?.toDouble() ?: DEFAULT_ACCURACY
                            // togo_id -1 together with NOT_SCHEDULED tells SingleTaskActivity to
                            // create an unscheduled task on this site.
                            if (isEnabled) {
                                val intent = Intent(requireActivity(),SingleTaskActivity::class.java)
                                intent.putExtra("togo_id", -1)
                                intent.putExtra("scheduled", TASK_TYPE.NOT_SCHEDULED.value)
                                intent.putExtra("gid", gid)
                                intent.putExtra("task_position", currentPosition)
                                intent.putExtra("position_accuracy", currentLocationAccuracy)
                                startActivity(intent)

                            } else {
                                // When the site is not enabled, the activity starts only if the
                                // user confirms the dialog; dismissing it does nothing.
                                mainActivity.showConfirmationDialog(
                                    R.string.string_title_dialog,
                                    R.string.field_alert_dialog_message,
                                    DialogInterface.OnClickListener { _, _ ->
                                        //Yes button clicked
                                        val intent =
                                            Intent(requireActivity(), SingleTaskActivity::class.java)
                                        intent.putExtra("togo_id", -1)
                                        intent.putExtra("scheduled", TASK_TYPE.NOT_SCHEDULED.value)
                                        intent.putExtra("gid", gid)
                                        intent.putExtra("task_position", currentPosition)
                                        intent.putExtra("position_accuracy", currentLocationAccuracy)
                                        startActivity(intent)
                                    }
                                )
                            }
                        }
                    }
                } else if (!isLocationEnabled) {
                    // With location services off, the task opens at once, without the isEnabled
                    // check or the confirmation dialog.
                    val intent = Intent(requireActivity(),SingleTaskActivity::class.java)
                    intent.putExtra("togo_id", -1)
                    intent.putExtra("scheduled", TASK_TYPE.NOT_SCHEDULED.value)
                    intent.putExtra("gid", gid)
                    // The typed null casts choose the putExtra overloads, so both keys are sent
                    // with null values.
                    intent.putExtra("task_position", null as LatLng?)
                    intent.putExtra("position_accuracy", null as Double?)
                    startActivity(intent)
                }
            }
        }
    }

    /**
     * Returns true if either the GPS or the network provider is enabled. It says nothing about
     * whether a fix is available or whether permission is granted.
     */
    fun isLocationEnabled(mContext: Context): Boolean {
        val lm = mContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private fun taskItemClicked(taskItem : TaskOnGeoObjectExtended) {

        if( taskItem.state == STATE.TODO.value || taskItem.state == STATE.ENABLED.value ) {
            if (activity is MainActivity ) {
                val mainActivity = activity as MainActivity

                // Check whether the task requires a GPS position.
                val myDb = DbOpenHelper.getInstance(mainActivity)
                // Read from the database before the location checks, because it decides whether a
                // poor or missing position blocks the task or only lowers its quality.
                val isGpsRequired = myDb.isGpsRequired(taskItem.id_task)
                val isLocationEnabled = isLocationEnabled( mainActivity )

                // Location on leads to a permission check, then a position fix and the accuracy
                // test. Location off goes straight to the isGpsRequired decision below.
                if (isLocationEnabled) {
                    if ((ContextCompat.checkSelfPermission(requireContext(), permission.ACCESS_FINE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED)) {
                        ActivityCompat.requestPermissions(
                            requireActivity(),
                            arrayOf(permission.ACCESS_FINE_LOCATION),
                            LOCATION_PERMISSION_REQUEST_CODE
                        )
                    } else {
                        fusedLocationClient.lastLocation.addOnSuccessListener { location: Location? ->
                            val lat = location?.latitude ?: DEFAULT_LATITUDE
                            val lng = location?.longitude ?: DEFAULT_LONGITUDE
                            Log.v("[Position for task]", "$lat $lng")
                            currentPosition = LatLng(lat, lng)
                            currentLocationAccuracy = location?.accuracy?.toDouble() ?: DEFAULT_ACCURACY
                            // Strictly under 100 meters counts as accurate enough. Example: 35.0
                            // opens the task, while 100.0 or 150.0 falls to the else branch. If
                            // the location is null, DEFAULT_ACCURACY is what gets compared.
                            if( currentLocationAccuracy < 100 ) {
                                if(taskItem.state == STATE.ENABLED.value){
                                    val intent = Intent(requireActivity(),SingleTaskActivity::class.java)
                                    intent.putExtra("togo_id", taskItem.id_togo)
                                    intent.putExtra("scheduled", TASK_TYPE.SCHEDULED.value)
                                    intent.putExtra("gid", taskItem.gid)
                                    intent.putExtra("task_position", currentPosition)
                                    intent.putExtra("position_accuracy", currentLocationAccuracy)
                                    startActivity(intent)
                                }else{
                                    // Same extras as the ENABLED branch, but sent only after the
                                    // user confirms.
                                    mainActivity.showConfirmationDialog(
                                        R.string.string_title_dialog,
                                        R.string.field_alert_dialog_message,
                                        DialogInterface.OnClickListener {
                                                _, _ ->
                                            //Yes button clicked
                                            val intent = Intent(requireActivity(),SingleTaskActivity::class.java)
                                            intent.putExtra("togo_id", taskItem.id_togo)
                                            intent.putExtra("scheduled", TASK_TYPE.SCHEDULED.value)
                                            intent.putExtra("gid", taskItem.gid)
                                            intent.putExtra("task_position", currentPosition)
                                            intent.putExtra("position_accuracy", currentLocationAccuracy)
                                            startActivity(intent)
                                        }
                                    )
                                }

                            } else {
                                // For an inaccurate fix, a task that requires GPS is blocked with
                                // an error dialog. Any other task opens anyway and carries the
                                // poor accuracy value in its extras.
                                if( isGpsRequired ) {
                                    mainActivity.showAlertDialog(R.string.error_position_accuracy)
                                } else {
                                    if(taskItem.state == STATE.ENABLED.value){
                                        val intent = Intent(requireActivity(),SingleTaskActivity::class.java)
                                        intent.putExtra("togo_id", taskItem.id_togo)
                                        intent.putExtra("scheduled", TASK_TYPE.SCHEDULED.value)
                                        intent.putExtra("gid", taskItem.gid)
                                        intent.putExtra("task_position", currentPosition)
                                        intent.putExtra("position_accuracy", currentLocationAccuracy)
                                        startActivity(intent)
                                    }else{
                                        mainActivity.showConfirmationDialog(
                                            R.string.string_title_dialog,
                                            R.string.field_alert_dialog_message,
                                            DialogInterface.OnClickListener { _, _ ->
                                                //Yes button clicked
                                                val intent = Intent(requireActivity(),SingleTaskActivity::class.java)
                                                intent.putExtra("togo_id", taskItem.id_togo)
                                                intent.putExtra("scheduled", TASK_TYPE.SCHEDULED.value)
                                                intent.putExtra("gid", taskItem.gid)
                                                intent.putExtra("task_position", currentPosition)
                                                intent.putExtra("position_accuracy", currentLocationAccuracy)
                                                startActivity(intent)
                                            }
                                        )
                                    }
                                }
                            }
                            // Runs after whichever branch was taken, including the blocked one.
                            Log.v("[Position acc for task]", currentLocationAccuracy.toString())
                        }
                    }
                } else if(!isLocationEnabled) {
                    if( isGpsRequired ) {
                        mainActivity.showAlertDialog( R.string.error_position_enabled)
                    } else {
                        if(taskItem.state == STATE.ENABLED.value){
                            val intent = Intent(requireActivity(),SingleTaskActivity::class.java)
                            intent.putExtra("togo_id", taskItem.id_togo)
                            intent.putExtra("scheduled", TASK_TYPE.SCHEDULED.value)
                            intent.putExtra("gid", taskItem.gid)
                            intent.putExtra("task_position", null as LatLng?)
                            intent.putExtra("position_accuracy", null as Double?)
                            startActivity(intent)
                        }else {
                            mainActivity.showConfirmationDialog(
                                R.string.string_title_dialog,
                                R.string.field_alert_dialog_message,
                                DialogInterface.OnClickListener { _, _ ->
                                    //Yes button clicked

                                    val intent = Intent(requireActivity(),SingleTaskActivity::class.java)
                                    intent.putExtra("togo_id", taskItem.id_togo)
                                    intent.putExtra("scheduled", TASK_TYPE.SCHEDULED.value)
                                    intent.putExtra("gid", taskItem.gid)
                                    intent.putExtra("task_position", null as LatLng?)
                                    intent.putExtra("position_accuracy", null as Double?)
                                    startActivity(intent)
                                }
                            )
                        }
                    }
                }
            }
        } else if( taskItem.state == STATE.COMPLETED.value ) {
            // Show the recap of the task.
            val intent = Intent(requireActivity(),SingleTaskActivity::class.java)
            // The recap intent carries only togo_id and show_recap; the scheduled, gid and
            // position extras are not sent.
            intent.putExtra("togo_id", taskItem.id_togo)
            intent.putExtra("show_recap", true)
            startActivity(intent)
        } else if( taskItem.state == STATE.COMPLETED_AND_UPLOADED.value ) {
            // Show the recap of the task.
            val intent = Intent(requireActivity(),SingleTaskActivity::class.java)
            // Same recap intent as for COMPLETED, so both completed states open the task the same
            // way.
            intent.putExtra("togo_id", taskItem.id_togo)
            intent.putExtra("show_recap", true)
            startActivity(intent)
        }
    }


}
