/*
 * Tests MainActivity's two views of the user's tasks after a login at a set location: the list in
 * TaskModeFragment and the GeoJSON map in MapModeFragment. openScreen logs in, sets the location,
 * sets up the activity and idles. The extension members then reach each fragment, the map layer
 * and a feature by gid. Tests set filters through the bottom sheets or directly with setFilters,
 * then compare shown togo ids, row texts, states, feature styles and the extras of started
 * activities.
 */
package com.example.android

import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SearchView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.example.android.activity.MainActivity
import com.example.android.activity.SingleTaskActivity
import com.example.android.fragment.MapModeFragment
import com.example.android.fragment.TaskModeFragment
import com.example.android.fragment.bottom_sheet.ControlsBottomSheetFragment
import com.example.android.fragment.bottom_sheet.EmptyFieldBottomSheetFragment
import com.example.android.fragment.bottom_sheet.MapFilterBottomSheetFragment
import com.example.android.fragment.bottom_sheet.TaskOnFieldBottomSheetFragment
import com.example.android.utility.CACHE
import com.example.android.utility.STATE
import com.example.android.utility.TASK_TYPE
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.data.geojson.GeoJsonLayer
import java.io.File
import org.jetbrains.anko.db.update
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainScreenTest : AppTest() {

    /**
     * The default location 44.1, 12.1 serves tests that do not depend on distance or on standing
     * inside a field.
     */
    private fun openScreen(latitude: Double = 44.1, longitude: Double = 12.1): ActivityController<MainActivity> {
        loginAs()
        setLocation(latitude, longitude)
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }
    }

    private fun openTasks(latitude: Double = 44.1, longitude: Double = 12.1) = openScreen(latitude, longitude).get()

    /**
     * single() fails on zero or on several fragments of the type, so the activity must hold
     * exactly one list fragment and one map fragment.
     */
    private val MainActivity.list get() = supportFragmentManager.fragments.filterIsInstance<TaskModeFragment>().single()
    private val MainActivity.map get() = supportFragmentManager.fragments.filterIsInstance<MapModeFragment>().single()
    private val MainActivity.layer get() = map.googleMap.layers.single() as GeoJsonLayer
    private fun MainActivity.shown() = list.visualizationTaskExtList.map { it.id_togo }
    /**
     * Features keep gid as a string property, so the lookup compares against the number's text:
     * gid 101 matches "101".
     */
    private fun MainActivity.feature(gid: Int) = layer.features.single { it.getProperty("gid") == "$gid" }
    private fun color(id: Int) = ContextCompat.getColor(app, id)

    /**
     * RecyclerView creates row views only after measure and layout. The 1000 by 5000 bounds are
     * tall enough for the rows these tests read, and the children come back in display order.
     */
    private fun rows(list: RecyclerView) = list.run {
        measure(0, 0)
        layout(0, 0, 1000, 5000)
        (0 until childCount).map { getChildAt(it) }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun theListShowsEachTaskWithItsSiteDeadlineAndStateAndOpensIt() {
        // Adds sixteen server tasks: 100 to 107 on gid 101 with an earlier timestamp_end, and 200
        // to 207 on gid 201.
        repeat(8) {
            assignOnServer(100 + it, 101, 1)
            backend.table("task_on_geo_object").last().put("timestamp_end", "2020-06-30 23:59:59")
            assignOnServer(200 + it, 201, 3)
        }
        val activity = openTasks()
        // The default filter shows 1, 5, 4 and 7 followed by 200 to 207, while 100 to 107 are left
        // out.
        assertEquals(listOf(1, 5, 4, 7) + (200..207), activity.shown())
        val first = rows(activity.findViewById(R.id.pending_tasks_recycler_view))[0]
        assertEquals("Monitoraggio spinacio", first.text(R.id.list_title))
        assertEquals("Sito: Campo Nord (Rossi)", first.text(R.id.list_part))
        assertEquals("Scadenza: 31/12/2099    Ora: 23:59", first.text(R.id.list_deadline))
        assertEquals(R.drawable.ic_status_todo, shadowOf(first.findViewById<ImageView>(R.id.image_view_upload_status).drawable).createdFromResId)
        activity.list.setFilters(false, true, true, false, false, false)
        val rows = rows(activity.findViewById(R.id.pending_tasks_recycler_view))
        val expired = rows[activity.shown().indexOf(3)]
        assertEquals("Scaduto il: 30/06/2020    Ora: 23:59", expired.text(R.id.list_deadline))
        // An expired row is drawn at half opacity, and its deadline label reads as already passed.
        assertEquals(0.5f, expired.findViewById<View>(R.id.list_element).alpha)
        rows[activity.shown().indexOf(2)].performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(SingleTaskActivity::class.java.name, started.component!!.className)
        assertEquals(2 to true, started.getIntExtra("togo_id", 0) to started.getBooleanExtra("show_recap", false))
        activity.list.setFilters(true, false, true, false, false, false)
        val scrolled = activity.findViewById<RecyclerView>(R.id.pending_tasks_recycler_view).apply {
            // The exact 1000 by 600 size fits only a few rows, so scrolling far down makes the
            // RecyclerView reuse row views. The check below confirms that no reused row keeps the
            // 0.5 alpha of an expired one.
            measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY))
            layout(0, 0, 1000, 600)
            scrollBy(0, 100000)
        }
        // Views with no adapter position are skipped, so only rows bound to an item are checked.
        val shownRows = (0 until scrolled.childCount).map { scrolled.getChildAt(it) }.filter { scrolled.getChildAdapterPosition(it) >= 0 }
        assertEquals(listOf(1f), shownRows.map { it.findViewById<View>(R.id.list_element).alpha }.distinct())
    }

    @Test
    fun theFilterSheetPicksStatesAndOrder() {
        val screen = openScreen()
        // The sheet is looked up only after recreate, so it has to come back with the recreated
        // activity.
        screen.get().findViewById<View>(R.id.floating_action_button).performClick()
        idle()
        val activity = screen.recreate().get().also { idle() }
        val sheet = activity.supportFragmentManager.fragments.filterIsInstance<ControlsBottomSheetFragment>().single().requireView()
        sheet.findViewById<AppCompatCheckBox>(R.id.checkbox_filter1).isChecked = false
        sheet.findViewById<AppCompatCheckBox>(R.id.checkbox_filter3).isChecked = true
        sheet.findViewById<View>(R.id.order2).performClick()
        sheet.findViewById<Button>(R.id.controls_button).performClick()
        idle()
        assertEquals(listOf(6, 2), activity.shown())
        activity.list.setFilters(true, true, true, true, false, false)
        // With the first four flags set, the list holds seven tasks sorted by ascending state
        // value, from ENABLED to EXPIRED.
        assertEquals(listOf(STATE.ENABLED, STATE.TODO, STATE.TODO, STATE.TODO, STATE.COMPLETED_AND_UPLOADED, STATE.COMPLETED_AND_UPLOADED, STATE.EXPIRED).map { it.value },
            activity.list.visualizationTaskExtList.map { it.state })
        activity.list.setFilters(true, false, false, false, false, false)
        // Here the four tasks come out in alphabetical order of site name, and two of them share
        // Trappola Fiume.
        assertEquals(listOf("Campo Nord", "Trappola Argine", "Trappola Fiume", "Trappola Fiume"), activity.list.visualizationTaskExtList.map { it.geo_object_name })
    }

    @Test
    fun distanceOrderPutsTheNearestSiteFirst() {
        // Standing at 44.1751, 12.2801 with the last flag set, the list is ordered by distance, so
        // task 5's site comes first.
        val activity = openTasks(44.1751, 12.2801)
        activity.list.setFilters(true, false, false, false, false, true)
        assertEquals(listOf(5, 4, 7, 1), activity.shown())
    }

    @Test
    fun searchKeepsTheSitesWhoseNameContainsTheQuery() {
        val activity = openScreen().recreate().get().also { idle() }
        // The uppercase query still matches the Trappola Fiume tasks 4 and 7, so the search
        // ignores case. With submit false, the list filters as the text changes.
        activity.findViewById<SearchView>(R.id.search_view).setQuery("FIUME", false)
        assertEquals(listOf(4, 7), activity.shown())
    }

    @Test
    fun aTodoTaskIsEnabledInsideItsFieldOrNearItsTrap() {
        loginAs()
        setLocation(44.1625, 12.255)
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }
        val activity = screen.get()
        fun stateShown(togo: Int) = activity.list.visualizationTaskExtList.single { it.id_togo == togo }.state
        assertEquals(STATE.ENABLED.value to STATE.TODO.value, stateShown(1) to stateShown(5))
        setLocation(44.1752, 12.2801)
        // Pausing then resuming makes the activity use the location set just before, and idle lets
        // that work finish.
        screen.pause().resume().also { idle() }
        assertEquals(STATE.TODO.value to STATE.ENABLED.value, stateShown(1) to stateShown(5))
        assertEquals(120f, activity.feature(202).pointStyle!!.icon!!.hue)
        setLocation(44.1757, 12.2801)
        screen.pause().resume().also { idle() }
        assertEquals(STATE.TODO.value, stateShown(5))
        assertEquals(60f, activity.feature(202).pointStyle!!.icon!!.hue)
        screen.pause().resume().pause().stop().destroy()
        idle()
    }

    @Test
    fun theMapShowsEveryGeoObjectStyledByItsFirstTaskAndFilters() {
        val screen = openScreen()
        val shown = screen.get()
        // The layer holds each of the user's geo objects, including gid 102, whose click opens the
        // empty-field sheet.
        assertEquals(setOf("101", "102", "201", "202"), shown.layer.features.map { it.getProperty("gid") }.toSet())
        // Fields are polygons coloured by their first task's state, and traps are points whose
        // marker hue shows it, 120 and 60 here.
        assertEquals(color(R.color.todo_color_transparent), shown.feature(101).polygonStyle!!.fillColor)
        assertEquals(color(R.color.completed_color), shown.feature(102).polygonStyle!!.strokeColor)
        assertEquals(120f, shown.feature(201).pointStyle!!.icon!!.hue)
        assertEquals(60f, shown.feature(202).pointStyle!!.icon!!.hue)
        shown.map.requireView().findViewById<View>(R.id.floating_action_button).performClick()
        idle()
        val activity = screen.recreate().get().also { idle() }
        val sheet = activity.supportFragmentManager.fragments.filterIsInstance<MapFilterBottomSheetFragment>().single().requireView()
        sheet.findViewById<AppCompatCheckBox>(R.id.map_checkbox_filter1).isChecked = false
        sheet.findViewById<AppCompatCheckBox>(R.id.map_checkbox_filter3).isChecked = true
        sheet.findViewById<Button>(R.id.map_controls_button).performClick()
        idle()
        // After the map filter, field 101's fill becomes 0, which is fully transparent, while its
        // outline takes the completed colour.
        assertEquals(0, activity.feature(101).polygonStyle!!.fillColor)
        assertEquals(color(R.color.completed_color), activity.feature(101).polygonStyle!!.strokeColor)
        setLocation(44.17, 12.27)
        // Returning true tells the map the click was handled by the listener, and the camera is
        // then expected on the current location.
        assertTrue(activity.map.googleMap.onMyLocationButtonClickListener!!.onMyLocationButtonClick())
        idle()
        assertEquals(LatLng(44.17, 12.27), activity.map.googleMap.cameraPosition.target)
    }

    @Test
    fun aGeoObjectWithTasksListsThemAndStartsAManualTask() {
        val activity = openTasks(44.1625, 12.255)
        // Clicking a feature with tasks opens TaskOnFieldBottomSheetFragment in the map fragment's
        // child manager, while the empty-field sheet is looked up in the activity's manager.
        activity.layer.onFeatureClickListener!!.onFeatureClick(activity.feature(101))
        idle()
        val sheet = activity.map.childFragmentManager.fragments.filterIsInstance<TaskOnFieldBottomSheetFragment>().single().requireView()
        assertEquals("Sito: Campo Nord\nColtura: Spinacio da industria", sheet.text(R.id.text_view_title_bottom_sheet))
        val tasks = rows(sheet.findViewById(R.id.task_on_field_recycler_view))
        assertEquals(listOf("Monitoraggio spinacio"), tasks.map { it.text(R.id.list_title) })
        tasks[0].performClick()
        idle()
        assertEquals(1, shadowOf(activity).nextStartedActivity.getIntExtra("togo_id", 0))
        sheet.findViewById<ImageButton>(R.id.button_new_manual_task).performClick()
        idle()
        val manual = shadowOf(activity).nextStartedActivity
        // A manual task starts with togo_id -1, the NOT_SCHEDULED type and the clicked gid, the
        // same -1 id a task made on the device carries.
        assertEquals(listOf(-1, TASK_TYPE.NOT_SCHEDULED.value, 101), listOf("togo_id", "scheduled", "gid").map { manual.getIntExtra(it, 0) })
    }

    @Test
    fun aGeoObjectWithoutTasksOffersAManualTaskAfterConfirmation() {
        val activity = openTasks()
        activity.layer.onFeatureClickListener!!.onFeatureClick(activity.feature(102))
        idle()
        val sheet = activity.supportFragmentManager.fragments.filterIsInstance<EmptyFieldBottomSheetFragment>().single().requireView()
        assertEquals("Sito: Campo Sud\nColtura: Spinacio da industria", sheet.text(R.id.text_view_title_empty_bottom_sheet))
        sheet.findViewById<ImageButton>(R.id.button_new_manual_task).performClick()
        idle()
        assertEquals(string(R.string.field_alert_dialog_message), dialogMessage())
        latestDialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val manual = shadowOf(activity).nextStartedActivity
        assertEquals(listOf(-1, TASK_TYPE.NOT_SCHEDULED.value, 102), listOf("togo_id", "scheduled", "gid").map { manual.getIntExtra(it, 0) })
    }

    @Test
    fun clearCacheForgetsTheUploadedPhotos() {
        val photo = File(app.getExternalFilesDir(null), "uploaded.jpg").apply { writeText("photo") }
        val activity = openTasks()
        // The photo answer counts as uploaded only after the state update below, and the menu
        // check after it expects clear cache to be visible.
        completeLocally(1, "SPIN.Q7.A1" to photo.path)
        db.use { update("task_on_geo_object", "state" to STATE.COMPLETED_AND_UPLOADED.value).whereArgs("togo_id == 1").exec() }
        assertTrue(activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.clear_cache).isVisible)
        shadowOf(activity).clickMenuItem(R.id.clear_cache)
        latestDialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(photo.exists())
        // Clearing deletes the file but keeps the answer row, marking it NOT_CACHED; single()
        // would fail if the row were gone.
        assertEquals(CACHE.NOT_CACHED.value, db.getRecapInfosForTask(1).single().givenAnswers.single().cache)
    }

    @Test
    fun aUserOnlyInTheTrapNetworkHasNoClearCache() {
        loginAs("trappole", "trappole123")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        assertFalse(activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.clear_cache).isVisible)
    }

    @Test
    fun theLegendShowsTheColourGuide() {
        val activity = openTasks()
        shadowOf(activity).clickMenuItem(R.id.legend)
        idle()
        val found = ArrayList<View>()
        // The search matches views whose text contains the string, ignoring case, so a count of 1
        // means the expired label appears once in the dialog.
        latestDialog()!!.window!!.decorView.findViewsWithText(found, string(R.string.legend_expired), View.FIND_VIEWS_WITH_TEXT)
        assertEquals(1, found.size)
    }
}
