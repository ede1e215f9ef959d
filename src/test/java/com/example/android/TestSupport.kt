package com.example.android

import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import backend.BackendServer
import com.example.android.activity.Login
import com.example.android.service.LoginService
import com.example.android.utility.CACHE
import com.example.android.utility.DbOpenHelper
import com.example.android.utility.STATE
import com.example.android.utility.putInSharedPreferences
import com.github.kittinunf.fuel.Fuel
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.runBlocking
import org.apache.commons.codec.binary.Hex
import org.apache.commons.codec.digest.DigestUtils
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.update
import org.json.JSONArray
import org.json.JSONObject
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
        // The helper of an earlier test holds that test's database: close it and make a new one.
        DbOpenHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.run {
            (get(null) as DbOpenHelper?)?.close()
            set(null, null)
        }
        // FileProvider keeps the folders it resolved, which were the earlier test's.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.run { (get(null) as MutableMap<*, *>).clear() }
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

    /** Marks a task COMPLETED on the device with its given answers, as the end of a task does. */
    fun completeLocally(togoId: Int, vararg answers: Pair<String, String>) = db.use {
        update("task_on_geo_object", "state" to STATE.COMPLETED.value, "timestamp_completed" to "2026-12-17 09:00:00.000000")
            .whereArgs("togo_id == {togo_id}", "togo_id" to togoId).exec()
        for ((answerId, text) in answers) {
            insert("given_answer", "answer_id" to answerId, "togo_id" to togoId, "cache" to CACHE.CACHED.value, "text" to text)
        }
    }

    /** Another device completes the task on the server, through the upload endpoint. */
    fun completeOnServer(togoId: Int, answerId: String, text: String) {
        val task = backend.table("task_on_geo_object").first { it.getInt("togo_id") == togoId }
        val answers = JSONArray().put(JSONObject().put("answer_id", answerId).put("togo_id", togoId).put("cache", 1).put("text", text))
        Fuel.post(backend.url + "store_task_on_geo_object_answers.php", listOf(
            "sender_token" to "another-device",
            "task_on_geo_object" to JSONObject(task.toString()).put("timestamp_completed", "2026-12-17 08:00:00").toString(),
            "answers" to answers.toString()
        )).responseString().third.get()
    }

    /** A task the backend's owners assign after the login. */
    fun assignOnServer(togoId: Int, gid: Int, taskId: Int) = backend.table("task_on_geo_object").add(JSONObject(
        mapOf("togo_id" to togoId, "timestamp_assignment" to "2026-12-17 08:00:00", "timestamp_end" to "2099-12-31 23:59:59",
            "state" to STATE.TODO.value, "user_id" to 1, "gid" to gid, "task_id" to taskId, "scheduled" to 1)))

    fun stateOf(togoId: Int) = db.getTogoById(togoId).state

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

    fun goOffline() = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)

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
