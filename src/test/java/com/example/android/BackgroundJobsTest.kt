/*
 * Exercises the background sync paths under Robolectric against the backend tables: coming back
 * online, a MainActivity start, and push messages handed to FirebaseCloudMessagingService. Each
 * test logs in, seeds local or server rows, triggers one path, then polls with waitUntil until the
 * local database, the server tables or shared preferences reach the expected end state. The
 * private helpers read server rows by togo_id, list the local togo ids, send the connectivity
 * broadcast and build a push intent with a JSON extra.
 */
package com.example.android

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Environment
import com.example.android.activity.MainActivity
import com.example.android.service.FirebaseCloudMessagingService
import com.example.android.service.GetTaskOnGeoObjectService
import com.example.android.utility.STATE
import com.example.android.utility.getFromSharedPreferences
import com.example.android.utility.putInSharedPreferences
import com.example.android.utility.saveTogoIdInSharedPreferences
import com.google.firebase.iid.FirebaseInstanceId
import java.io.File
import kotlinx.coroutines.runBlocking
import org.jetbrains.anko.db.insert
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackgroundJobsTest : AppTest() {

    /**
     * This is a getter on the shadow of the system NotificationManager, so each use sees every
     * notification posted up to that moment.
     */
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /**
     * first throws if the server has no row with that togo_id, so a missing assignment fails the
     * test here.
     */
    private fun serverTask(togoId: Int) = backend.table("task_on_geo_object").first { it.getInt("togo_id") == togoId }

    private fun serverAnswers(togoId: Int) = backend.table("given_answer").filter { it.getInt("togo_id") == togoId }

    private fun localTogoIds() = db.getTaskOnGeoObjectExtended().map { it.id_togo }

    /**
     * MainActivity is set up before the CONNECTIVITY_ACTION broadcast is sent, so whatever the
     * activity prepares during setup is in place when the broadcast arrives.
     */
    private fun backOnline() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    private fun push(vararg extra: Pair<String, Any>) {
        // The pairs become one JSON object stored as a string under "extra". For example,
        // push("notification_type" to 1, "togo_id" to 8) gives an object with notification_type 1
        // and togo_id 8; the service is then created and handed the intent through startCommand.
        val message = Intent("com.google.firebase.MESSAGING_EVENT").putExtra("extra", JSONObject(mapOf(*extra)).toString())
        Robolectric.buildService(FirebaseCloudMessagingService::class.java, message).create().startCommand(0, 1)
    }

    @Test
    fun backOnlineUploadsUnsentTasksAndFetchesRequestedOnes() {
        loginAs()
        completeLocally(1, "SPIN.Q1.A1" to "Tutto bene")
        assignOnServer(8, 201, 2)
        saveTogoIdInSharedPreferences(app, 8)
        backOnline()
        // Both conditions are polled in one wait, so the upload of task 1 and the fetch of
        // requested task 8 may finish in either order.
        waitUntil("the upload and the fetch") { stateOf(1) == STATE.COMPLETED_AND_UPLOADED.value && 8 in localTogoIds() }
        assertEquals(STATE.COMPLETED_AND_UPLOADED.value, serverTask(1).getInt("state"))
        assertEquals("Tutto bene", serverAnswers(1).single().getString("text"))
        waitUntil("the request to be cleared") { getFromSharedPreferences(app, "togo_to_request" to "") == "" }
    }

    @Test
    fun anUploadOfATaskAlreadyCompletedOnTheServerTakesTheServersData() {
        loginAs()
        // The server already holds a completed answer for task 1 before the local one is uploaded.
        // The wait below expects the local text to end up replaced by the server's text.
        completeOnServer(1, "SPIN.Q1.A1", "Da un altro dispositivo")
        completeLocally(1, "SPIN.Q1.A1" to "Da questo dispositivo")
        backOnline()
        waitUntil("the server's answers") {
            db.getRecapInfosForTask(1).flatMap { it.givenAnswers }.map { it.text } == listOf("Da un altro dispositivo")
        }
        assertEquals(STATE.COMPLETED_AND_UPLOADED.value, stateOf(1))
    }

    @Test
    fun aTaskMadeOnTheDeviceGetsTheServersIdWithItsAnswers() {
        loginAs()
        db.use {
            // A task made on the device has the negative togo_id -1 and state COMPLETED, so its
            // upload has to obtain a server id for it.
            insert("task_on_geo_object", "togo_id" to -1, "timestamp_assignment" to "2026-12-17 09:00:00", "timestamp_end" to "2026-12-17 09:00:00",
                "timestamp_completed" to "2026-12-17 09:00:00", "state" to STATE.COMPLETED.value, "user_id" to 1, "gid" to 102, "task_id" to 1, "scheduled" to 0)
        }
        completeLocally(-1, "SPIN.Q1.A1" to "Campo nuovo")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        backOnline()
        // The server gives this task id 8, as the gid 102 check asserts. The following checks
        // confirm that row -1 is gone locally and that its answer moved under 8.
        waitUntil("the new id") { db.getRecapInfosForTask(8).isNotEmpty() }
        assertEquals(listOf(8), backend.table("task_on_geo_object").filter { it.getInt("gid") == 102 }.map { it.getInt("togo_id") })
        assertEquals(STATE.COMPLETED_AND_UPLOADED.value, stateOf(8))
        assertEquals(-1 !in localTogoIds(), true)
        assertEquals("Campo nuovo", db.getRecapInfosForTask(8).single().givenAnswers.single().text)
        assertEquals(102, serverTask(8).getInt("gid"))
    }

    @Test
    fun photosAreNumberedAcrossThePictureAnswersOfAnUpload() {
        loginAs()
        val dir = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val (a, b, c) = listOf("a", "b", "c").map { File(dir, "$it.jpg").apply { writeText("photo $it") } }
        // Picture answers store comma-separated file paths: the Q4 answer holds two photos and the
        // Q5 answer holds one.
        completeLocally(5, "BMSB.ACT.Q4.A1" to "$a,$b", "BMSB.ACT.Q5.A1" to c.path)
        backOnline()
        waitUntil("the upload") { stateOf(5) == STATE.COMPLETED_AND_UPLOADED.value }
        val uploaded = serverAnswers(5).associate { answer -> answer.getString("answer_id") to answer.getString("text").split(',').map { File(it) } }
        assertEquals(listOf("photo a", "photo b"), uploaded.getValue("BMSB.ACT.Q4.A1").map { it.readText() })
        assertEquals(listOf("photo c"), uploaded.getValue("BMSB.ACT.Q5.A1").map { it.readText() })
        // Uploaded files are renamed to togo_id-n.jpg, with n counting 1 to 3 across both answers
        // rather than restarting per answer. Comparing sets leaves open which answer got which
        // number.
        assertEquals(setOf("5-1.jpg", "5-2.jpg", "5-3.jpg"), uploaded.values.flatten().map { it.name }.toSet())
    }

    @Test
    fun onResumeExpiresOverdueTasksAndRunsARequestedResetSync() {
        loginAs()
        // Task 3 expires from the activity start alone. The reset_bmsb_togo flag asks for the
        // reset sync that pulls task 5's server completion and posts the reset notification.
        completeOnServer(5, "BMSB.ACT.Q3.A1", "4")
        putInSharedPreferences(app, "reset_bmsb_togo" to true)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(STATE.EXPIRED.value, stateOf(3))
        // The flag is read with default true, so only an explicit false written after the sync
        // ends the wait.
        waitUntil("the reset sync") { getFromSharedPreferences(app, "reset_bmsb_togo" to true) == false }
        assertEquals(STATE.COMPLETED_AND_UPLOADED.value, stateOf(5))
        assertEquals(string(R.string.notification_bmsb_reset), notifications.single().extras.getString("android.title"))
    }

    @Test
    fun aNewTaskMessageFetchesStoresAndNotifiesIt() {
        loginAs()
        assignOnServer(8, 201, 2)
        push("notification_type" to 1, "togo_id" to 8)
        waitUntil("the new task") { 8 in localTogoIds() }
        waitUntil("the notification and its badge") { getFromSharedPreferences(app, "badge_count" to 0) == 1 }
        assertEquals(string(R.string.notification_title_new_task), notifications.single().extras.getString("android.title"))
        // A second push for the same togo_id raises badge_count to 2 but must not store task 8 a
        // second time.
        push("notification_type" to 1, "togo_id" to 8)
        waitUntil("the second notification") { getFromSharedPreferences(app, "badge_count" to 0) == 2 }
        assertEquals(listOf(8), localTogoIds().filter { it == 8 })
        assignOnServer(9, 999, 2)
        // Task 9 is assigned on gid 999, which no earlier assignment uses. Fetching it directly
        // must leave the local database without it.
        runBlocking { GetTaskOnGeoObjectService(listOf("togo_id" to 9), app).makeRequest() }
        assertTrue(9 !in localTogoIds())
    }

    @Test
    fun anAnsweredTaskMessageIsFetchedOnlyWhenAnotherDeviceSentIt() {
        loginAs()
        completeOnServer(1, "SPIN.Q1.A1", "Fatto")
        // The sender token equals this device's own Firebase token, so the message must not
        // trigger a fetch. idle lets queued work finish before the checks that nothing changed.
        push("notification_type" to 2, "togo_id" to 1, "sender_token" to FirebaseInstanceId.getInstance().instanceId.result!!.token)
        idle()
        assertEquals("", getFromSharedPreferences(app, "togo_to_request" to ""))
        assertEquals(STATE.TODO.value, stateOf(1))
        push("notification_type" to 2, "togo_id" to 1, "sender_token" to "another-device")
        waitUntil("the answered task") { db.getRecapInfosForTask(1).flatMap { it.givenAnswers }.map { it.text } == listOf("Fatto") }
        assertEquals(STATE.COMPLETED_AND_UPLOADED.value, stateOf(1))
    }

    @Test
    fun aResetMessageAsksForAResetSync() {
        // No login precedes this push. The reset message only sets the flag for a later sync and
        // posts no notification.
        push("notification_type" to 3)
        assertEquals(true, getFromSharedPreferences(app, "reset_bmsb_togo" to false))
        assertTrue(notifications.isEmpty())
    }
}
