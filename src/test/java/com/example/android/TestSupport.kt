package com.example.android

import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import backend.BackendServer
import com.example.android.activity.Login
import com.example.android.service.LoginService
import com.example.android.utility.DbOpenHelper
import com.example.android.utility.putInSharedPreferences
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.runBlocking
import org.apache.commons.codec.binary.Hex
import org.apache.commons.codec.digest.DigestUtils
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Base of the tests: a fresh backend stand-in per test, the app pointed at it, and the app's
 * process-wide state (database helper, push topics) as on a new device.
 */
abstract class AppTest {
    lateinit var backend: BackendServer
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startBackend() {
        backend = BackendServer().start()
        System.setProperty("backend.url", backend.url)
        DbOpenHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        FirebaseMessaging.getInstance().topics.forEach { FirebaseMessaging.getInstance().unsubscribeFromTopic(it) }
    }

    @After
    fun stopBackend() {
        backend.stop()
    }

    val db get() = DbOpenHelper.getInstance(app)

    /** Fills the database as a login does, through the app's LoginService, and marks the user logged. */
    fun loginAs(username: String = "mario", password: String = "mario123") {
        val hash = String(Hex.encodeHex(DigestUtils.sha512(password)))
        val callback = object : Login {
            override fun startApplicationMainActivity() {}
            override fun showError(statusCode: Int) = throw AssertionError("login failed: $statusCode")
        }
        runBlocking { LoginService(callback, listOf("username" to username, "password" to hash), app).makeRequest() }
        putInSharedPreferences(app, "logged" to true)
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until the condition holds: background requests end on real threads. */
    fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    fun setOnline(online: Boolean) {
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (!online) shadowOf(manager).setActiveNetworkInfo(null)
    }

    /** The device's last known GPS fix, with location permission granted. */
    fun setLocation(latitude: Double, longitude: Double, accuracy: Float = 5f) {
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).also {
            it.latitude = latitude
            it.longitude = longitude
            it.accuracy = accuracy
            it.time = System.currentTimeMillis()
        })
    }

    fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog?

    fun dialogMessage() = latestDialog()?.takeIf { it.isShowing }?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    fun string(id: Int): String = app.getString(id)
}
