/*
 * Checks the launcher entry point. The launcher intent must resolve to LoginActivity alone, an
 * empty field is refused with a dialog, and a user already marked as logged in shared preferences
 * is forwarded to MainActivity while the login screen finishes.
 */
package com.example.android

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import com.example.android.activity.LoginActivity
import com.example.android.activity.MainActivity
import com.example.android.utility.putInSharedPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest : AppTest() {
    /**
     * Restricting the intent to this package makes the query return only this app's launcher
     * activities, which single() requires to be exactly one.
     */
    private val launcher get() = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)

    @Test
    fun launcherShowsTheLoginFormAndRefusesEmptyFields() {
        val activityName = app.packageManager.queryIntentActivities(launcher, 0).single().activityInfo.name
        assertEquals(LoginActivity::class.java.name, activityName)
        val activity = Robolectric.buildActivity(LoginActivity::class.java, launcher).setup().get()
        assertNotNull(activity.findViewById<EditText>(R.id.username_edit_text))
        // Only the password is filled in, so the empty username is what triggers the empty-data
        // error.
        activity.findViewById<EditText>(R.id.password_edit_text).setText("mario123")
        activity.findViewById<Button>(R.id.login_btn).performClick()
        idle()
        assertEquals(string(R.string.error_empty_login_data), dialogMessage())
    }

    @Test
    fun aLoggedUserGoesStraightToTheTasks() {
        putInSharedPreferences(app, "logged" to true)
        val activity = Robolectric.buildActivity(LoginActivity::class.java, launcher).setup().get()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }
}
