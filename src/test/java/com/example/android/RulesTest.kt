/*
 * Checks three rules of the local task store: how synced server states replace local ones, when
 * overdue tasks expire as MainActivity launches, and how the comma-joined list of requested togo
 * ids grows and shrinks. setState and fromServer set up each case before the real calls run.
 */
package com.example.android

import com.example.android.activity.MainActivity
import com.example.android.model.TaskOnGeoObjectBSMS
import com.example.android.utility.STATE
import com.example.android.utility.getFromSharedPreferences
import com.example.android.utility.putInSharedPreferences
import com.example.android.utility.removeTogoIdFromSharedPreferences
import com.example.android.utility.saveTogoIdInSharedPreferences
import java.text.SimpleDateFormat
import java.util.Date
import org.jetbrains.anko.db.update
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest : AppTest() {

    /**
     * Writes a raw state straight into the togo row, bypassing the app's own rules, so each case
     * starts from a chosen local state.
     */
    private fun setState(togoId: Int, state: STATE) = db.use {
        update("task_on_geo_object", "state" to state.value).whereArgs("togo_id == {togo_id}", "togo_id" to togoId).exec()
    }

    /**
     * Builds the server's copy of a togo; between cases only the id and the state vary.
     */
    private fun fromServer(togoId: Int, state: STATE) =
        TaskOnGeoObjectBSMS(togoId, "2026-12-01 08:00:00", "2099-12-31 23:59:59", null, state.value, 1, 101, null, null, 1, 1)

    @Test
    fun aServerStateOverwritesOnlyAHigherOneOrLiftsAnExpiredTaskToUploaded() {
        loginAs()
        val pairs = listOf(
            1 to (STATE.TODO to STATE.COMPLETED_AND_UPLOADED),
            3 to (STATE.EXPIRED to STATE.COMPLETED_AND_UPLOADED),
            4 to (STATE.TODO to STATE.EXPIRED),
            5 to (STATE.COMPLETED to STATE.TODO),
            7 to (STATE.ENABLED to STATE.TODO)
        )
        pairs.forEach { (togoId, states) -> setState(togoId, states.first) }
        // Id 9 gets no local state here and arrives only from the server; the returned list holds
        // the ids whose rows were written.
        val updated = db.syncLocalTaskOnGeoObjectWithServerData(pairs.map { (togoId, states) -> fromServer(togoId, states.second) } + fromServer(9, STATE.TODO))
        assertEquals(listOf(1, 3, 7, 9), updated)
        assertEquals(listOf(4, 4, 2, 3, 2, 2), listOf(1, 3, 4, 5, 7, 9).map { stateOf(it) })
    }

    @Test
    fun overdueTasksExpireOnceADayUnlessDone() {
        loginAs()
        setState(2, STATE.COMPLETED)
        // Pushes togo 2's end into the past, so only its COMPLETED state can keep it from
        // expiring.
        db.use { update("task_on_geo_object", "timestamp_end" to "2020-01-01 00:00:00").whereArgs("togo_id == 2").exec() }
        val today = SimpleDateFormat("yyyy-MM-dd").format(Date())
        putInSharedPreferences(app, "last_expired_check" to today)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(STATE.TODO.value, stateOf(3))
        // An older day makes the next launch run the check.
        putInSharedPreferences(app, "last_expired_check" to "2026-01-01")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Togo 2 stays COMPLETED although overdue, togo 3 expires and togo 1 is left as it was.
        assertEquals(listOf(STATE.COMPLETED.value, STATE.EXPIRED.value, STATE.TODO.value), listOf(2, 3, 1).map { stateOf(it) })
        // The launch stamps today in the same yyyy-MM-dd form used above.
        assertEquals(today, getFromSharedPreferences(app, "last_expired_check" to ""))
    }

    @Test
    fun requestedTaskIdsAreKeptOnceEach() {
        saveTogoIdInSharedPreferences(app, 3)
        saveTogoIdInSharedPreferences(app, 7)
        // Saving an id that is already listed adds nothing.
        saveTogoIdInSharedPreferences(app, 7)
        assertEquals("3,7", getFromSharedPreferences(app, "togo_to_request" to ""))
        // Removing an id that is not listed changes nothing.
        removeTogoIdFromSharedPreferences(app, 5)
        removeTogoIdFromSharedPreferences(app, 3)
        assertEquals("7", getFromSharedPreferences(app, "togo_to_request" to ""))
        removeTogoIdFromSharedPreferences(app, 7)
        // Saving into an emptied list gives the bare id, with no leading comma.
        saveTogoIdInSharedPreferences(app, 9)
        assertEquals("9", getFromSharedPreferences(app, "togo_to_request" to ""))
    }
}
