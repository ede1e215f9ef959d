/*
 * Base screen that other activities extend, tying network changes and the resume lifecycle to
 * background upload and sync work. On API 24 and above it registers a connectivity receiver. When
 * a connection comes back and the "logged" preference is set, it uploads answers still unsent in
 * the local database and fetches the tasks listed in preferences. On each resume it clears the
 * badge, runs an expired-task check at most once per calendar day and may start a sync. Network
 * calls run on GlobalScope with the IO dispatcher, and shared preferences carry the flags and
 * timestamps between these steps. It also offers toolbar and dialog helpers, keeping the last
 * dialog so onDestroy can dismiss it.
 */
package com.example.android.activity

import android.content.Context
import android.content.DialogInterface
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Window
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.example.android.R
import com.example.android.model.GivenAnswerBSMS
import com.example.android.model.PictureGivenAnswerBMSB
import com.example.android.model.TaskOnGeoObjectBSMS
import com.example.android.service.GetTaskOnGeoObjectService
import com.example.android.service.StoreTaskOnGeoObjectAnswerService
import com.example.android.service.SyncTaskOnGeoObjectService
import com.example.android.utility.ConnectivityReceiver
import com.example.android.utility.DbOpenHelper
import com.example.android.utility.REPLY_TYPE
import com.example.android.utility.SYNC_TYPE
import com.example.android.utility.getFromSharedPreferences
import com.example.android.utility.putInSharedPreferences
import com.example.android.utility.toGson
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.iid.FirebaseInstanceId
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import me.leolin.shortcutbadger.ShortcutBadger

open class BaseActivity : AppCompatActivity(),
    ConnectivityReceiver.ConnectivityReceiverListener,
    SyncData {
    // to manage result of sync process

    private lateinit var connectivityReceiver: ConnectivityReceiver
    /**
     * Holds only the most recently shown dialog, since each show call overwrites it, so onDestroy
     * dismisses that one alone.
     */
    private var dialog: AlertDialog? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The receiver is created and registered only on API 24 and above; onDestroy repeats the
        // same check, so the lateinit field is never unregistered before it is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            connectivityReceiver = ConnectivityReceiver(this)
            registerReceiver(connectivityReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        }
    }

    /**
     * Only a change to connected does anything, and only for a logged-in user; a lost connection
     * is ignored here.
     */
    override fun onNetworkConnectionChanged(isConnected: Boolean) {
        if (isConnected) {
            //  if connection on and user is logged try to send local saved data if any
            if (applicationContext.getFromSharedPreferences("logged" to false) as Boolean) {
                sendLocalSavedData()
                //  check any request
                requestTaskOnGeoObjectData()
            }

        }
    }


    /**
     * Runs a SINCE_LAST_SYNC sync only when the reset_bmsb_togo flag is true and a network is up.
     */
    private fun requestBMSBTaskOnGeoObjectData() {
        //  first check if reset is requested
        if (applicationContext.getFromSharedPreferences("reset_bmsb_togo" to false) as Boolean && checkInternetConnection()) {
            onSync(SYNC_TYPE.SINCE_LAST_SYNC.value)
        }
    }


    private fun requestTaskOnGeoObjectData() {
        // The preference holds comma-separated task ids; for "12,7,x" the ids 12 and 7 are
        // requested and "x" is skipped because toIntOrNull returns null.
        val values = applicationContext.getFromSharedPreferences("togo_to_request" to "") as String
        if (values.trim().isNotEmpty()) {

            val fields: List<String> = values.split(",")

            for (field in fields) {

                field.toIntOrNull()?.let {
                    val params = listOf("togo_id" to it)

                    // Connectivity is checked again for each id, and each valid id gets its own
                    // service instance and its own IO coroutine.
                    if (checkInternetConnection()) {

                        val getTaskOnGeoObjectService = GetTaskOnGeoObjectService(params, this)

                        //  task on background thread
                        GlobalScope.launch(Dispatchers.IO) {
                            getTaskOnGeoObjectService.makeRequest()
                        }
                    }
                }

            }

        }
    }

    /**
     * For each unsent task, this builds the answer list and the photo list first, then waits for
     * the Firebase token asynchronously before posting both.
     */
    private fun sendLocalSavedData() {
        val myDb = DbOpenHelper.getInstance(this)
        //  task on geo object not yet sent
        val taskOnGeoObjectList = myDb.getUnSentTaskOnGeoObject()

        for (taskOnGeoObject in taskOnGeoObjectList) {
            Log.v("[BaseActivity]", "sendLocalSavedData togoId: ${taskOnGeoObject.togo_id}")
            val questionAnsweredExtendedList = myDb.getReSendInfosForTask(taskOnGeoObject.togo_id)

            val givenAnswersToSend = mutableListOf<Any>()
            val photosToSend = mutableListOf<Pair<Int, String>>()
            // The photo counter runs across all picture answers of one task and is not reset per
            // answer; for picture texts "a,b" then "c", the answer texts become "1,2" and "3", and
            // photosToSend holds (1,a), (2,b), (3,c).
            var i = 1
            for (item in questionAnsweredExtendedList) {
                for (givenAnswer in item.givenAnswers) {
                    // Choice-type answers (spinner, checkbox, radio) carry their value in cache
                    // and are sent with empty text.
                    if (item.reply_type == REPLY_TYPE.SPINNER.value
                        || item.reply_type == REPLY_TYPE.CHECK_BOX.value
                        || item.reply_type == REPLY_TYPE.RADIO.value
                    ) {
                        /*
                      if is spinner or checkbox or radio_group
                      we send the answer with an empty text
                      * */
                        givenAnswersToSend.add(
                            GivenAnswerBSMS(
                                givenAnswer.answer_id,
                                taskOnGeoObject.togo_id,
                                givenAnswer.cache,
                                ""
                            )
                        )

                    } else if (item.reply_type == REPLY_TYPE.PICTURE.value) {
                        var pictureGivenAnswerText = ""
                        // A picture answer must have non-null text, otherwise the !! throws a
                        // NullPointerException and stops the whole loop.
                        val splitted = givenAnswer.text!!.split(',')
                        splitted.forEach { uri ->
                            photosToSend.add(Pair(i, uri))
                            // sample text 1,2,3,4
                            pictureGivenAnswerText += "$i"
                            // Leaves out the separator after the element equal to the last URI, so
                            // the index list has no trailing comma.
                            if (uri != splitted[splitted.size - 1]) {
                                pictureGivenAnswerText += ","
                            }
                            i++
                        }

                        givenAnswersToSend.add(
                            PictureGivenAnswerBMSB(
                                givenAnswer.answer_id,
                                taskOnGeoObject.togo_id, givenAnswer.cache,
                                pictureGivenAnswerText
                            )
                        )

                    } else {
                        //   every other type is a simple text
                        givenAnswersToSend.add(
                            GivenAnswerBSMS(
                                givenAnswer.answer_id,
                                taskOnGeoObject.togo_id,
                                givenAnswer.cache,
                                givenAnswer.text
                            )
                        )
                    }
                }

            }
            // get cloud message token for current phone
            FirebaseInstanceId.getInstance().instanceId
                .addOnCompleteListener(OnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        // If fetching the token fails, nothing is sent for this task on this pass.
                        return@OnCompleteListener
                    }

                    // When result is null, the safe call yields null, and toString turns it into
                    // the string "null".
                    val token = task.result?.token.toString()

                    val params = listOf(
                        "sender_token" to token,
                        "task_on_geo_object" to toGson<TaskOnGeoObjectBSMS>(taskOnGeoObject),
                        "answers" to toGson<MutableList<Any>>(givenAnswersToSend)

                    )


                    // Connectivity is checked again inside the callback because it runs later,
                    // after the token request completes.
                    if (checkInternetConnection()) {

                        // the token is kept out of the log
                        Log.v("[BaseActivity] params", "${params.filter { it.first != "sender_token" }}")

                        // The photos go separately from the params, paired with the same indices
                        // that the picture answer texts refer to.
                        val storeTaskOnGeoObjectAnswerService =
                            StoreTaskOnGeoObjectAnswerService(
                                params,
                                photosToSend,
                                myDb
                            )

                        //  task on background thread
                        GlobalScope.launch(Dispatchers.IO) {
                            storeTaskOnGeoObjectAnswerService.makeRequest()
                        }

                    }

                })
        }


    }

    /**
     * Sends every geo-object id stored locally, together with the sync type as bmsb_reset; the
     * request runs on an IO coroutine.
     */
    protected fun onSync(syncTypeValue: Int) {
        val myDb = DbOpenHelper.getInstance(applicationContext)

        //  get all GeoObject id in my local db
        val goIds = myDb.getGeoObjectIDS()

        // params
        val params = mutableListOf<Pair<String, Any>>(
            "go_ids" to toGson<MutableList<Int>>(goIds),
            "bmsb_reset" to syncTypeValue
        )

        // add this field if not first sync
        if (syncTypeValue == SYNC_TYPE.SINCE_LAST_SYNC.value) {
            // The last sync timestamp is added only for SINCE_LAST_SYNC; for that type, an empty
            // stored value is sent as an empty string.
            params += Pair(
                "last_sync_timestamp",
                applicationContext.getFromSharedPreferences("last_sync_timestamp" to "") as String
            )
        }
        val syncTaskService = SyncTaskOnGeoObjectService(this, params, this)

        //  task on background thread
        GlobalScope.launch(Dispatchers.IO) {
            syncTaskService.makeRequest()
        }
    }

    private fun checkForExpiredTaskOnGeoObject() {
        // Formatting and then parsing today's date gives todayF, which is today at midnight, so
        // later comparisons work by calendar day and not by time.
        val formatter = SimpleDateFormat("yyyy-MM-dd")
        val today = Date(System.currentTimeMillis())
        val todayS = formatter.format(today)
        val todayF = formatter.parse(todayS)

        /*
        here we check only one time a day if a task expired
        in this case we check if last_expired_check exists, if not
        we put today variable, if it exists we check if is today and in this case we dont change nothing
        if is not today for sure we have to change the state this is why we each day check

         */
        var sync = false
        //  check if key exists

        val lastExpiredCheckS =
            applicationContext.getFromSharedPreferences("last_expired_check" to "") as String

        // An empty stored value means no check has run yet, so today is saved and the check runs.
        if (lastExpiredCheckS.count() == 0) {
            //  save
            applicationContext.putInSharedPreferences("last_expired_check" to todayS)
            sync = true

        } else {
            // The check repeats only when the stored day string differs from today and parses to
            // an earlier moment; a stored day later than now starts no check.
            val lastExpiredCheckF = formatter.parse(lastExpiredCheckS)

            //  compare dates
            if (todayS != lastExpiredCheckS && lastExpiredCheckF < today) {
                // save today on check flag field
                applicationContext.putInSharedPreferences("last_expired_check" to todayS)
                sync = true
            }
        }



        if (sync) {
            val myDb = DbOpenHelper.getInstance(this)

            // Receives todayF (midnight of today) and not the current time.
            myDb.checkForExpiredTaskAndUpdateState(todayF)
        }


    }

    fun checkInternetConnection(): Boolean {
        val cm = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork: NetworkInfo? = cm.activeNetworkInfo
        // True only when an active network exists and reports itself connected; a null active
        // network counts as offline.
        return !(activeNetwork == null || !activeNetwork.isConnected)
    }

    override fun onResume() {
        super.onResume()

        //  reset badge count
        applicationContext.putInSharedPreferences("badge_count" to 0)
        // Clears the stored badge count and the launcher badge each time any screen resumes.
        ShortcutBadger.applyCount(applicationContext, 0)
        //  only when user is logged
        if (applicationContext.getFromSharedPreferences("logged" to false) as Boolean) {
            //  checks here if there are any not compiled task and change status
            checkForExpiredTaskOnGeoObject()
            requestBMSBTaskOnGeoObjectData()
        }
        // The listener is static, so setting it on every resume sends connectivity callbacks to
        // the activity now in front.
        ConnectivityReceiver.connectivityReceiverListener = this

    }

    override fun showSyncResult(statusCode: Int) {
        TODO("not implemented")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismissing here keeps the dialog from outliving its activity's window.
        dialog?.dismiss()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            unregisterReceiver(connectivityReceiver)
        }
    }

    // To set the toolbar
    fun setToolbar(visible: Boolean, titleResId: Int) {
        // Get a handle to the Toolbar
        setSupportActionBar(findViewById(R.id.toolbar))
        // Both overloads need a view with id toolbar in the current layout; they differ only in
        // whether the title comes from a resource or a string.
        if (supportActionBar != null) {
            supportActionBar?.setDisplayShowTitleEnabled(visible)
            supportActionBar?.setTitle(titleResId)
        }

    }

    // To set the toolbar
    fun setToolbar(visible: Boolean, titleStr: String) {
        // Get a handle to the Toolbar
        setSupportActionBar(findViewById(R.id.toolbar))
        if (supportActionBar != null) {
            supportActionBar?.setDisplayShowTitleEnabled(visible)
            supportActionBar?.setTitle(titleStr)
        }

    }

    /**
     * Shared base for both dialog helpers: a builder with the title and message already set from
     * resources.
     */
    private fun createBasicDialog(titleResId: Int, messageResId: Int): AlertDialog.Builder {
        return AlertDialog
            .Builder(this)
            .setTitle(titleResId)
            .setMessage(messageResId)
    }

    //  show dialog with confirmation
    fun showConfirmationDialog(
        titleResId: Int,
        messageResId: Int,
        positiveButtonListener: DialogInterface.OnClickListener
    ) {
        // A null listener on the back button means pressing it only dismisses the dialog.
        dialog = createBasicDialog(titleResId, messageResId)
            .setNegativeButton(R.string.prev_step_button, null) //  empty callback
            .setPositiveButton(R.string.ok, positiveButtonListener) //  let the specified callback
            .show()
    }

    //  show dialog without title and with only ok button
    fun showAlertDialog(messageResId: Int) {
        dialog = createBasicDialog(R.string.empty_string, messageResId)
            .setPositiveButton(R.string.ok, null)
            .create()
        // The no-title feature is requested after create but before show, because window features
        // cannot be requested once content has been added.
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog!!.show()
    }

}
