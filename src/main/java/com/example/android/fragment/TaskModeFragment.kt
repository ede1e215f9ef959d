/*
 * Shows the tasks on geo objects read from the local database as a filtered, searchable and
 * sortable list. onCreate, onResume, updatePostSync and setFilters all refill or reuse
 * availableTaskExtList and then call updateVisualizationList. That method rebuilds
 * visualizationTaskExtList from it in a fixed order: state filters, name sort, text search, then
 * the reordering picked by checkOrderType, and last a new TaskListAdapter when a view exists.
 * Search text comes from the activity's SearchView, filter and order flags arrive through
 * setFilters, and the last known device location is set before each rebuild. All of these share
 * the same fields, so the latest rebuild decides what is shown.
 */
package com.example.android.fragment

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.SearchView

import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.example.android.R
import com.example.android.activity.MainActivity
import com.example.android.adapter_and_holder.TaskListAdapter
import com.example.android.fragment.bottom_sheet.ControlsBottomSheetFragment
import com.example.android.model.Task
import com.example.android.model.TaskOnGeoObjectExtended
import com.example.android.utility.DbOpenHelper
import com.example.android.utility.ORDER_TYPE
import com.example.android.utility.STATE
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.sql.Timestamp

import org.jetbrains.anko.db.classParser

/**
 * Because of retainInstance, the flags and lists here outlive a recreated activity, while views
 * and activity objects are fetched again in onViewCreated.
 */
class TaskModeFragment : TaskVisualizationFragment() {

    /**
     * true keeps EXPIRED tasks; false hides them, which is the start value.
     */
    internal var filterExpired = false
    /**
     * true keeps COMPLETED and COMPLETED_AND_UPLOADED tasks; starts false, so they are hidden at
     * first.
     */
    internal var filterCompleted = false

    /**
     * Order flags; if several are true, checkOrderType picks state first, then deadline, then
     * distance.
     */
    private var orderByDeadline = false
    private var orderByState = false
    private var orderByDistance = false;

    private val taskParser = classParser<Task>()
    private val taskOnFieldExtendedParser = classParser<TaskOnGeoObjectExtended>()

    private val taskIdToNameMap = mutableMapOf<Int, String>()

    private var bottomSheetFragment: ControlsBottomSheetFragment = ControlsBottomSheetFragment()

    private var filterEnabled = true
    internal var filterActive = true

    var searchView: SearchView? = null

    /**
     * Length of the raw search query, set in onQueryTextChange; applyTextSearchFilter skips names
     * shorter than this.
     */
    internal var textLength: Int = 0

    companion object {
        /**
         * Logs the three flags at verbose level as "s1 s2 s3".
         */
        fun printStates(s1: Boolean, s2: Boolean, s3: Boolean) {
            Log.v("[Fragment]", "$s1 $s2 $s3")
        }
    }

    /**
     * No view exists yet here, so updateVisualizationList only computes the list; the adapter is
     * attached in onViewCreated.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retainInstance = true
        val myDb = DbOpenHelper.getInstance(requireContext())
        Log.v("[PENDING]", "Open DB")
        availableTaskExtList = myDb.getTaskOnGeoObjectExtended()
        updateEnabledTask()
        visualizationTaskExtList = availableTaskExtList.map{it.copy()}.toMutableList()
        updateVisualizationList(filterActive, filterCompleted, filterExpired, checkOrderType())
    }



    /**
     * Keeps entries whose trimmed, lowercased geo_object_name contains the trimmed, lowercased
     * query; every name must be non-null, or the !! throws. Example: raw query " Farm " gives
     * textLength 6, so "North farm" is kept, while "Farm" is skipped by the length check even
     * though it matches. An empty query keeps every entry.
     */
    fun applyTextSearchFilter(query: String) {
        var tempList = mutableListOf<TaskOnGeoObjectExtended>()
        for(i in 0 until visualizationTaskExtList.size){
            if(textLength <= visualizationTaskExtList[i].geo_object_name!!.length){
                Log.d("[TaskMode]", visualizationTaskExtList[i].geo_object_name!!.lowercase().trim())
                if(visualizationTaskExtList[i].geo_object_name!!.lowercase().trim().contains(query.lowercase().trim { it <= ' ' })){
                    Log.d("Adding", visualizationTaskExtList[i].geo_object_name!!.lowercase().trim())
                    tempList.add(visualizationTaskExtList[i])
                }
            }
        }

        visualizationTaskExtList = tempList
    }

    /**
     * sortedBy is stable and the name sort runs before any custom order, so entries that tie on
     * state, deadline or distance rank stay in name order.
     */
    fun updateVisualizationList(filter1: Boolean, filter3: Boolean, filter4: Boolean, orderType: Int) {
        Log.v("[TaskMode]", "TO FILTER")
        Log.v("[TaskMode]", "${filter1}${filter3}${filter4}")
        val orderedIds = geoObjectsMap.entries
            .sortedBy { it.value.lastObservedDistance }
            .map{it.key}

        visualizationTaskExtList = availableTaskExtList.map{ it.copy() }.toMutableList()
        // Each filter flag keeps the tasks of its states; a cleared flag drops them
        visualizationTaskExtList = visualizationTaskExtList.asSequence()
            .filter { filter1 || it.state != STATE.ENABLED.value }
            .filter { filter1 || it.state != STATE.TODO.value }
            .filter { filter3 || it.state != STATE.COMPLETED.value }
            .filter { filter3 || it.state != STATE.COMPLETED_AND_UPLOADED.value }
            .filter { filter4 || it.state != STATE.EXPIRED.value }
            .sortedBy { it.geo_object_name }
            .toMutableList()

        // A missing SearchView counts as an empty query, which keeps the whole filtered list.
        applyTextSearchFilter(searchView?.query?.toString() ?: "")

        // SITE leaves the name order from above as the final order.
        if(orderType != ORDER_TYPE.SITE.value) {
            visualizationTaskExtList = sortByCustomParameter(visualizationTaskExtList, orderType)
        }

        // view is null before onCreateView and after onDestroyView; then only the list changes.
        view?.findViewById<RecyclerView>(R.id.pending_tasks_recycler_view)?.apply {
            adapter = TaskListAdapter(context, visualizationTaskExtList) { taskItemClicked(it) }
        }
    }

    /**
     * Returns early while detached, because requireContext would throw; otherwise reloads from the
     * database and keeps the current filters and order.
     */
    fun updatePostSync(){
        if(activity == null)
            return
        val myDb = DbOpenHelper.getInstance(requireContext())
        availableTaskExtList = myDb.getTaskOnGeoObjectExtended()
        Log.v("[TaskModeSync]", availableTaskExtList.map {Triple(it.id_togo, it.gid, it.state)}.toString())
        updateEnabledTask()
        visualizationTaskExtList = availableTaskExtList.map{it.copy()}.toMutableList()
        updateVisualizationList(filterActive, filterCompleted, filterExpired, checkOrderType())
    }

    /**
     * Any order type other than STATE, DEADLINE or DISTANCE returns the list unchanged.
     */
    private fun sortByCustomParameter(list: MutableList<TaskOnGeoObjectExtended>, orderType: Int): MutableList<TaskOnGeoObjectExtended> {
        if(orderType == ORDER_TYPE.STATE.value) {
            return list.sortedBy {
                it.state
            }.toMutableList()
        }
        else if(orderType == ORDER_TYPE.DEADLINE.value) {
            // Timestamp.valueOf needs the form yyyy-[m]m-[d]d hh:mm:ss[.f...] and throws
            // IllegalArgumentException on other text.
            return list.sortedBy {
                Timestamp.valueOf(it.end_timestamp).time
            }.toMutableList()
        }
        else if(orderType == ORDER_TYPE.DISTANCE.value){
            // Ranks geo objects by lastObservedDistance, then sorts tasks by their gid's rank.
            // Example: distances {5: 300, 7: 100} give ranks {7: 0, 5: 1}, so tasks with gid 5, 7
            // and 9 come out as 9, 7, 5. A gid missing from the map gives a null rank, and null
            // sorts first.
            val orderedIds = geoObjectsMap.entries.sortedBy { it.value.lastObservedDistance }.map{it.key}
            val indicesMap = orderedIds.withIndex().associate { it.value to it.index }
            return list.sortedBy {
                indicesMap[it.gid]
            }.toMutableList()
        }
        return list
    }

    /**
     * Clears and collapses the search, then reloads from the database so rows changed while the
     * fragment was paused show up, and finally refreshes the position.
     */
    override fun onResume() {
        super.onResume()
        val searchView = activity?.findViewById<SearchView>(R.id.search_view)
        searchView?.setQuery("", false)
        searchView?.isIconified = true

        val myDb = DbOpenHelper.getInstance(requireContext())

        availableTaskExtList = myDb.getTaskOnGeoObjectExtended()
        updateEnabledTask()
        visualizationTaskExtList = availableTaskExtList.map{it.copy()}.toMutableList()
        updateVisualizationList(filterActive, filterCompleted, filterExpired, checkOrderType())

        // Without permission only a request is raised; the distances stay as they were.
        if (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Permission is not granted
            ActivityCompat.requestPermissions(
                requireActivity(),
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION
                ),
                LOCATION_PERMISSION_REQUEST_CODE)
        }
        else{
            // lastLocation may give null, and the listener runs later, after onResume has
            // returned.
            fusedLocationClient.lastLocation.addOnSuccessListener(object : OnSuccessListener<Location>{
                override fun onSuccess(location: Location?) {

                    // Fixed fallback position when no last location is known
                    val latitude = location?.latitude?: DEFAULT_LATITUDE
                    val longitude = location?.longitude?: DEFAULT_LONGITUDE
                    currentPosition = LatLng(latitude, longitude)
                    // Runs before the rebuild so that DISTANCE order sees what
                    // computeDistancesFromFields changes.
                    computeDistancesFromFields()
                    updateEnabledTask()
                    updateVisualizationList(filterActive, filterCompleted, filterExpired, checkOrderType())

                    // The location may arrive after the view is destroyed: then no list is redrawn.
                    view?.findViewById<RecyclerView>(R.id.pending_tasks_recycler_view)?.apply {
                        adapter = TaskListAdapter(context, visualizationTaskExtList) { taskItemClicked(it) }
                    }
                }
            })
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.pending_task_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A retained fragment skips onCreate when its activity is recreated, so what belongs to the
        // activity is looked up again with each new view.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(requireActivity())
        val toolbar = activity?.findViewById<Toolbar>(R.id.toolbar)

        // The SearchView belongs to the activity's layout, not this fragment's; if it is missing,
        // search stays off.
        searchView = activity?.findViewById(R.id.search_view)

        searchView?.visibility = SearchView.VISIBLE

        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener{
            // Submit only hides the keyboard, since filtering already happens on each change.
            override fun onQueryTextSubmit(query: String?): Boolean {
                val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                val view = activity?.currentFocus ?: View(activity)
                imm.hideSoftInputFromWindow(view?.windowToken, 0)
                return true
            }

            // Each keystroke rebuilds from the full list, so deleting characters brings entries
            // back.
            override fun onQueryTextChange(newText: String?): Boolean {
                textLength = searchView?.query.toString().length
                updateEnabledTask()
                updateVisualizationList(filterActive, filterCompleted, filterExpired, checkOrderType())

                requireView().findViewById<RecyclerView>(R.id.pending_tasks_recycler_view).apply {
                    adapter = TaskListAdapter(context, visualizationTaskExtList) { taskItemClicked(it) }
                }
                return true
            }

        })

        // Added once per created view, since each onViewCreated inflates a fresh RecyclerView.
        requireView().findViewById<RecyclerView>(R.id.pending_tasks_recycler_view).addItemDecoration(DividerItemDecoration(requireContext(),
            DividerItemDecoration.VERTICAL))



        updateEnabledTask()
        updateVisualizationList(filterActive, filterCompleted, filterExpired, checkOrderType())

        // The layout manager is set only here; each later rebuild just swaps the adapter.
        requireView().findViewById<RecyclerView>(R.id.pending_tasks_recycler_view).apply {
            layoutManager = LinearLayoutManager(activity)
            adapter = TaskListAdapter(context, visualizationTaskExtList) { taskItemClicked(it) }
        }


        // Replaces the instance created with the fragment by one built with this.callback, so
        // bottom sheet choices reach this fragment; as its target, a recreated sheet finds it again.
        bottomSheetFragment = ControlsBottomSheetFragment(this.callback)
        bottomSheetFragment.setTargetFragment(this, 0)
        requireView().findViewById<FloatingActionButton>(R.id.floating_action_button).setOnClickListener {
            showBottomSheetDialogFragment()
        }


        if (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Permission is not granted
            ActivityCompat.requestPermissions(requireActivity(), arrayOf(Manifest.permission.ACCESS_FINE_LOCATION ), LOCATION_PERMISSION_REQUEST_CODE)
        } else {
            // Same default position as in onResume; here the rebuild in updateVisualizationList
            // sets the adapter.
            fusedLocationClient.lastLocation.addOnSuccessListener(
                object : OnSuccessListener<Location> {
                    override fun onSuccess(location: Location?) {
                        val latitude = location?.latitude ?: DEFAULT_LATITUDE
                        val longitude = location?.longitude ?: DEFAULT_LONGITUDE
                        currentPosition = LatLng(latitude, longitude)
                        computeDistancesFromFields()
                        updateEnabledTask()
                        updateVisualizationList(filterActive, filterCompleted, filterExpired, checkOrderType())
                    }
                }
            )
        }

        // Starts a sync and stops the spinner at once, without waiting for it to end. The host
        // must be a MainActivity, or the cast throws ClassCastException.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh_layout).setOnRefreshListener {
            val activity = activity as MainActivity
            activity.callSync()
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh_layout).isRefreshing = false
        }


    }

    /**
     * Parameter order matches updateVisualizationList: active, completed, expired, then the three
     * order flags.
     */
    override fun setFilters(filter1: Boolean, filter3: Boolean, filter4: Boolean, orderState: Boolean, orderDeadline: Boolean, orderDistance: Boolean){
        filterActive = filter1
        filterCompleted = filter3
        filterExpired = filter4
        orderByState = orderState
        orderByDeadline = orderDeadline
        orderByDistance = orderDistance

        updateEnabledTask()
        updateVisualizationList(filterActive, filterCompleted, filterExpired, checkOrderType())
    }

    /**
     * Example: orderByState and orderByDistance both true give STATE; all false gives SITE, the
     * name order.
     */
    internal fun checkOrderType() : Int{
        return when{
            orderByState -> ORDER_TYPE.STATE.value
            orderByDeadline -> ORDER_TYPE.DEADLINE.value
            orderByDistance-> ORDER_TYPE.DISTANCE.value
            else -> ORDER_TYPE.SITE.value
        }
    }


    /**
     * Shows the sheet built in onViewCreated, so setFilters is reached through this.callback.
     */
    private fun showBottomSheetDialogFragment() {
        bottomSheetFragment.show(requireFragmentManager(), bottomSheetFragment.tag)
    }

    private fun hideBottomSheetDialogFragment() {
        // Needs bottom_sheet_controls in this fragment's view with a BottomSheetBehavior attached;
        // otherwise BottomSheetBehavior.from throws IllegalArgumentException.
        BottomSheetBehavior.from(requireView().findViewById<LinearLayout>(R.id.bottom_sheet_controls)).state = BottomSheetBehavior.STATE_HIDDEN
    }

}
