/*
 * Bottom sheet for one map field, picked by a gid, that shows the field's site and culture and
 * lets the user start a new unscheduled task in SingleTaskActivity. onCreate reads the gid and
 * isEnabled arguments, makes a first read of the last known location, and loads the names from
 * DbOpenHelper. onCreate runs before onViewCreated, so the names are ready when the title is
 * built. On a button tap the location is read again, and the task opens at once or after a
 * confirmation dialog, as isEnabled decides.
 */
package com.example.android.fragment.bottom_sheet

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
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

import com.example.android.R
import com.example.android.activity.MainActivity
import com.example.android.activity.SingleTaskActivity
import com.example.android.utility.DbOpenHelper
import com.example.android.utility.TASK_TYPE
import com.example.android.fragment.TaskVisualizationFragment.Companion.DEFAULT_ACCURACY
import com.example.android.fragment.TaskVisualizationFragment.Companion.DEFAULT_LATITUDE
import com.example.android.fragment.TaskVisualizationFragment.Companion.DEFAULT_LONGITUDE
import com.example.android.fragment.TaskVisualizationFragment.Companion.LOCATION_PERMISSION_REQUEST_CODE
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import org.jetbrains.anko.find
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.sdk27.coroutines.onClick

class EmptyFieldBottomSheetFragment : BottomSheetDialogFragment() {
    private lateinit var cultureName: String
    private lateinit var cultureType: String
    private lateinit var geoObjectName: String
    lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * When false, the task screen opens only after the user confirms the dialog shown by
     * MainActivity.
     */
    private var isEnabled: Boolean = false
    /**
     * Stays at the default coordinates until a location callback replaces it, and after any
     * callback whose location is null.
     */
    var currentPosition = LatLng(DEFAULT_LATITUDE, DEFAULT_LONGITUDE)
    var currentLocationAccuracy: Double = DEFAULT_ACCURACY
    /**
     * A value of -1 means there were no arguments, but it is still passed to both database lookups
     * and to the task intent.
     */
    private var gid: Int = -1

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.empty_field_bottom_sheet, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Bundle.getInt gives 0, not null, for a missing key, so -1 is used only when the
        // arguments bundle itself is null; isEnabled likewise becomes false.
        gid = arguments?.getInt("gid") ?: -1
        isEnabled = arguments?.getBoolean("isEnabled") ?: false

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(requireActivity())
        // Without fine location permission, the request is made and no position is read here; the
        // grant result goes to the host activity's callback.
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
            // lastLocation can succeed with a null location when the device has no cached fix.
            // Each value then falls back to its default: a null fix gives (DEFAULT_LATITUDE,
            // DEFAULT_LONGITUDE) with DEFAULT_ACCURACY.
            fusedLocationClient.lastLocation.addOnSuccessListener { location: android.location.Location? ->
                currentPosition = LatLng(
                    location?.latitude ?: DEFAULT_LATITUDE,
                    location?.longitude ?: DEFAULT_LONGITUDE
                )
                Log.v("[Position Update]", "${currentPosition.latitude} ${currentPosition.longitude}")
                // Location accuracy is a Float in metres and is widened to Double to match the
                // field.
                currentLocationAccuracy = location?.accuracy?.toDouble() ?: DEFAULT_ACCURACY
                Log.v("[Position Update]", currentLocationAccuracy.toString())
            }
        }

        // A null name becomes an empty string, and the title code below relies on that to leave
        // out the culture line.
        val myDb = DbOpenHelper.getInstance(requireContext())
        val (cultureName, cultureType) = myDb.getCultureNameAndCultureTypeNameByGid(gid)
        this.cultureName = cultureName ?: ""
        this.cultureType = cultureType ?: ""
        this.geoObjectName = myDb.getGeoObjectNameByGid(gid)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Example: a site "North" with culture "Wheat" and type "Winter" gives two lines, the site
        // label then North, and the culture label then Wheat Winter. With no culture name, only
        // the site line is shown.
        val viz = StringBuilder()
        viz.append(getString(R.string.site)).append(' ').append(geoObjectName)
        if (cultureName.isNotEmpty()) {
            viz.append("\n")
                .append(getString(R.string.culture)).append(' ')
                .append(cultureName).append(' ')
                .append(cultureType)
        }

        view.findViewById<TextView>(R.id.text_view_title_empty_bottom_sheet)?.apply {
            text = viz
        }
        // Only a MainActivity host acts on the tap. With any other host the button does nothing.
        requireView().find<ImageButton>(R.id.button_new_manual_task).onClick {
            when (activity) {
                is MainActivity -> {
                    val currentActivity: MainActivity = activity as MainActivity
                    val locationEnabled = isLocationEnabled(currentActivity)
                    if (locationEnabled) {
                        // Location on -> Location or no location
                        if (ContextCompat.checkSelfPermission(
                                requireContext(),
                                Manifest.permission.ACCESS_FINE_LOCATION
                            ) != PackageManager.PERMISSION_GRANTED
                        ) {
                            // With permission still missing, the tap only asks for it and starts
                            // no task. A later tap after the grant goes on.
                            ActivityCompat.requestPermissions(
                                requireActivity(),
                                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                                LOCATION_PERMISSION_REQUEST_CODE
                            )
                        } else {
                            // The location is read again when the user taps, so the task gets the
                            // newest fix and not one that may still be pending from onCreate.
                            fusedLocationClient.lastLocation.addOnSuccessListener { location: android.location.Location? ->
                                currentPosition = LatLng(
                                    location?.latitude ?: DEFAULT_LATITUDE,
                                    location?.longitude ?: DEFAULT_LONGITUDE
                                )
                                currentLocationAccuracy = location?.accuracy?.toDouble() ?: DEFAULT_ACCURACY

                                // Both branches send the same extras: togo_id -1, NOT_SCHEDULED,
                                // the gid and the position just read.
                                if (isEnabled) {
                                    startActivity(
                                        requireActivity().intentFor<SingleTaskActivity>(
                                            "togo_id" to -1,
                                            "scheduled" to TASK_TYPE.NOT_SCHEDULED.value,
                                            "gid" to gid,
                                            "task_position" to currentPosition,
                                            "position_accuracy" to currentLocationAccuracy
                                        )
                                    )
                                } else {
                                    // The task opens only from the dialog's click listener, so
                                    // dismissing the dialog starts nothing.
                                    currentActivity.showConfirmationDialog(
                                        R.string.string_title_dialog,
                                        R.string.field_alert_dialog_message,
                                        DialogInterface.OnClickListener { _, _ ->
                                            startActivity(
                                                requireActivity().intentFor<SingleTaskActivity>(
                                                    "togo_id" to -1,
                                                    "scheduled" to TASK_TYPE.NOT_SCHEDULED.value,
                                                    "gid" to gid,
                                                    "task_position" to currentPosition,
                                                    "position_accuracy" to currentLocationAccuracy
                                                )
                                            )
                                        }
                                    )
                                }
                            }
                        }
                    } else if (!locationEnabled) {
                        // With location services off, the task opens at once with a null position
                        // and accuracy. This skips the permission check, and also skips the
                        // confirmation dialog even when isEnabled is false.
                        startActivity(
                            requireActivity().intentFor<SingleTaskActivity>(
                                "togo_id" to -1,
                                "scheduled" to TASK_TYPE.NOT_SCHEDULED.value,
                                "gid" to gid,
                                "task_position" to null,
                                "position_accuracy" to null
                            )
                        )
                    }
                }
                else -> Unit
            }
        }
    }

    // Helper function to check if the device's location settings are enabled.
    internal fun isLocationEnabled(mContext: Context): Boolean {
        // Returns true when either the GPS or the network provider is on, and false when both are
        // off.
        val lm = mContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }
}
