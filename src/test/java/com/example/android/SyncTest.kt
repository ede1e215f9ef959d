/*
 * Drives MainActivity's sync and logout against the test backend, then checks the database, shared
 * preferences, files and dialogs. Each test opens the task list through openTasks, changes the
 * backend data or the network, triggers a menu item or the refresh listener, and waits for the
 * outcome. progressShown treats a ProgressBar among the controls layout's children as a running
 * sync, which is how the tests tell when it has ended.
 */
package com.example.android

import android.os.Environment
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.android.activity.LoginActivity
import com.example.android.activity.MainActivity
import com.example.android.utility.STATE
import com.example.android.utility.getFromSharedPreferences
import com.google.firebase.messaging.FirebaseMessaging
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SyncTest : AppTest() {

    /**
     * Logs in before the activity starts, then idles so its first load completes before the test
     * acts.
     */
    private fun openTasks(): MainActivity {
        loginAs()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
    }

    private fun progressShown(activity: MainActivity) =
        (0 until activity.findViewById<LinearLayout>(R.id.main_controls_layout).childCount)
            .any { activity.findViewById<LinearLayout>(R.id.main_controls_layout).getChildAt(it) is ProgressBar }

    @Test
    fun updateFromTheMenuBringsTheServersChangesIntoTheList() {
        val activity = openTasks()
        // The server marks togo 1 uploaded while the device holds a local completion of it; after
        // the sync the server's state wins but the local answer text is kept.
        backend.table("task_on_geo_object").first { it.getInt("togo_id") == 1 }
            .put("state", STATE.COMPLETED_AND_UPLOADED.value).put("timestamp_completed", "2026-12-16 10:00:00")
        completeLocally(1, "SPIN.Q1.A1" to "Nota sul campo")
        shadowOf(activity).clickMenuItem(R.id.update)
        // The progress bar appears at once on the click, before the sync has finished.
        assertTrue(progressShown(activity))
        waitUntil("the sync") { !progressShown(activity) }
        assertEquals(STATE.COMPLETED_AND_UPLOADED.value, stateOf(1))
        assertEquals(listOf("Nota sul campo"), db.getRecapInfosForTask(1).flatMap { it.givenAnswers }.map { it.text })
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.view_pager).visibility)
    }

    @Test
    fun swipeToRefreshSyncsAndAFailingBackendIsReported() {
        val activity = openTasks()
        // With the backend failing, the refresh must end in the sync error dialog instead of an
        // updated list.
        backend.failing = true
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh_layout)
        // The refresh listener sits in a private field of SwipeRefreshLayout; reading it by
        // reflection lets the test start a refresh without a drag gesture.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitUntil("the error") { dialogMessage() != null }
        assertEquals(string(R.string.sync_task_error), dialogMessage())
    }

    @Test
    fun updateNeedsTheNetwork() {
        val activity = openTasks()
        goOffline()
        shadowOf(activity).clickMenuItem(R.id.update)
        // Checked without waiting, so the offline dialog is already up when the menu click
        // returns.
        assertEquals(string(R.string.sync_task_connection_error), dialogMessage())
    }

    @Test
    fun logoutForgetsTheUserAndGoesBackToLogin() {
        val activity = openTasks()
        // A leftover picture that logout is expected to delete.
        val picture = File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "old.jpg").apply { writeText("x") }
        shadowOf(activity).clickMenuItem(R.id.logout)
        // Logout asks for confirmation first; nothing is cleared until the positive button is
        // pressed.
        latestDialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(emptySet<String>(), FirebaseMessaging.getInstance().topics)
        // The default is true, so reading false proves the flag was written.
        assertEquals(false, getFromSharedPreferences(app, "logged" to true))
        assertTrue(db.getTaskOnGeoObjectExtended().isEmpty())
        assertTrue(!picture.exists())
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun logoutNeedsTheNetwork() {
        val activity = openTasks()
        goOffline()
        shadowOf(activity).clickMenuItem(R.id.logout)
        latestDialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(string(R.string.logout_connection_error), dialogMessage())
        // The default is false, so reading true proves a failed logout kept the user logged in.
        assertEquals(true, getFromSharedPreferences(app, "logged" to false))
    }
}
