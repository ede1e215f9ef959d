/*
 * Drives the login form through logIn, which sets up LoginActivity, types the credentials and
 * presses the button. The tests cover four outcomes: a successful login that fills the local tasks
 * and Firebase topics and asks for location, a wrong password, a failing backend, and no network.
 * Results arrive later, so each test waits for the permission request or an error dialog before
 * asserting.
 */
package com.example.android

import android.Manifest
import android.content.pm.PackageManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.example.android.activity.LoginActivity
import com.example.android.activity.MainActivity
import com.example.android.utility.getFromSharedPreferences
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginTest : AppTest() {

    private fun logIn(username: String, password: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.username_edit_text).setText(username)
        activity.findViewById<EditText>(R.id.password_edit_text).setText(password)
        activity.findViewById<Button>(R.id.login_btn).performClick()
        // The activity is returned so callers can inspect its permission requests, dialogs and
        // started activities.
        return activity
    }

    @Test
    fun rightCredentialsFillTheDatabaseAndOpenTheTasksOnceLocationIsGranted() {
        val activity = logIn("mario", "mario123")
        // The database, preference and topic checks come only after the permission request has
        // appeared.
        waitUntil("the location permission request") { shadowOf(activity).lastRequestedPermission != null }
        assertEquals(true, getFromSharedPreferences(app, "logged" to false))
        assertEquals((1..7).toSet(), db.getTaskOnGeoObjectExtended().map { it.id_togo }.toSet())
        // The expected topic set is compared exactly, so any extra or missing subscription fails.
        assertEquals(setOf("gid_101", "gid_102", "gid_103", "gid_201", "gid_202", "uif_id_2"), FirebaseMessaging.getInstance().topics)
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(request.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
        // A denial keeps the user on the login screen with a dialog and the button visible. A
        // grant afterwards, with the same request code, opens MainActivity.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(string(R.string.camera_permission_denied), dialogMessage())
        assertEquals(View.VISIBLE, activity.findViewById<Button>(R.id.login_btn).visibility)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun aWrongPasswordIsRefused() {
        logIn("mario", "wrong")
        waitUntil("the error") { dialogMessage() != null }
        assertEquals(string(R.string.login_error_authentication), dialogMessage())
        assertEquals(false, getFromSharedPreferences(app, "logged" to false))
    }

    @Test
    fun aFailingBackendGivesTheGeneralError() {
        // With backend.failing set, the expected dialog is the general error, which is distinct
        // from the wrong-password one.
        backend.failing = true
        logIn("mario", "mario123")
        waitUntil("the error") { dialogMessage() != null }
        assertEquals(string(R.string.login_general_error), dialogMessage())
    }

    @Test
    fun withoutNetworkNoLoginIsTried() {
        // Offline, the login is refused at once with the connection error; idle is enough because
        // no reply is awaited.
        goOffline()
        logIn("mario", "mario123")
        idle()
        assertEquals(string(R.string.login_connection_error), dialogMessage())
    }
}
