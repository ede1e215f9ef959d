/*
 * Performs the login round trip and, on success, rebuilds the local store from the server's
 * answer. makeRequest posts the login parameters with this object as the response handler, and the
 * overridden callbacks handle the reply. The success callback parses the "data" object into one
 * user and twelve model lists with Gson, then subscribes to FCM topics for geo objects and for
 * qualifying user_in_farm rows. It then clears the database, inserts every list, records the sync
 * time and starts the main activity. The error callback passes the server's status code to the
 * calling Login activity, and both callbacks report back only through that activity.
 */
package com.example.android.service

import android.content.ContentValues
import android.content.Context
import android.util.Log

import com.example.android.activity.Login
import com.example.android.model.AnswerBSMS
import com.example.android.model.CultureBSMS
import com.example.android.model.CultureTypeBSMS
import com.example.android.model.FarmBSMS
import com.example.android.model.GeoObject
import com.example.android.model.GivenAnswerBSMS
import com.example.android.model.MonitoringSessionBSMS
import com.example.android.model.ParticleBMSM
import com.example.android.model.QuestionBSMS
import com.example.android.model.TaskBSMS
import com.example.android.model.TaskOnGeoObjectBSMS
import com.example.android.model.UserBSMS
import com.example.android.model.UserInFarmBSMS
import com.example.android.utility.AbstractResponse
import com.example.android.utility.ConnectionHelper
import com.example.android.utility.DbOpenHelper
import com.example.android.utility.updateLastSyncTimestampSharedPreferences
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import org.json.JSONObject

/**
 * Holds the calling activity, used to report the outcome, and the Context, used for the database
 * singleton and the sync-timestamp preferences; params are the key/value pairs sent as the login
 * request body.
 */
class LoginService(
    val callingActivity: Login,
    val params: List<Pair<String, Any>>,
    val context: Context
) : AbstractResponse() {

    companion object {
        /**
         * Tag for the verbose log lines written when a topic subscription fails.
         */
        const val LOGIN_SERVICE = "[LoginService]"
    }

    /**
     * Suspends for the duration of the POST; passing this object lets the helper deliver the reply
     * to onSuccessfulRequest or onErrorRequest.
     */
    suspend fun makeRequest() {
        val connectionHelper = ConnectionHelper()
        connectionHelper.httpPost(
            ConnectionHelper.LOGIN,
            params,
            this
        )
    }

    /**
     * Throws JSONException, as org.json does, if "data" or "data.user" is missing or not an
     * object, and that happens before anything is subscribed, deleted or inserted.
     */
    override fun onSuccessfulRequest(jsonObject: JSONObject) {
        //Select data from json object
        val data = jsonObject.getJSONObject("data")
        //User data
        val userJson = data.getJSONObject("user").toString()
        // The user object is turned back into a string so Gson can map it onto UserBSMS by field
        // name.
        val user: UserBSMS = Gson().fromJson(userJson, object : TypeToken<UserBSMS>() {}.type)
        // Each list starts empty, so a key that is absent from "data" or holds JSON null leaves
        // its table with no rows after the later wipe.
        var farmList = listOf<FarmBSMS>()
        var userInFarmList = listOf<UserInFarmBSMS>()
        var particleList = listOf<ParticleBMSM>()
        var geoObjectList = listOf<GeoObject>()
        var cultureTypeList = listOf<CultureTypeBSMS>()
        var cultureList = listOf<CultureBSMS>()
        var taskList = listOf<TaskBSMS>()
        var questionList = listOf<QuestionBSMS>()
        var answerList = listOf<AnswerBSMS>()
        var monitoringSessionList = listOf<MonitoringSessionBSMS>()
        var taskOnGeoObjetList = listOf<TaskOnGeoObjectBSMS>()
        var givenAnswerList = listOf<GivenAnswerBSMS>()
        //Farms
        if (!data.isNull("farm")) {
            // getJSONArray throws if the key holds something other than an array, and
            // getJSONObject(i) throws on any element that is not an object, so one malformed entry
            // aborts the whole login.
            var jsonArray = data.getJSONArray("farm")
            farmList = mutableListOf<FarmBSMS>().apply {
                for (i in 0 until jsonArray.length()) {
                    // Each element is reserialized and parsed by Gson on its own, and every parsed
                    // element is added in array order.
                    val obj = jsonArray.getJSONObject(i).toString()
                    this.add(
                        Gson().fromJson(
                            obj,
                            object : TypeToken<FarmBSMS>() {}.type
                        )
                    )
                }
            }
        }
        //UserInFarm
        if (!data.isNull("user_in_farm")) {
            var jsonArray = data.getJSONArray("user_in_farm")
            userInFarmList = mutableListOf<UserInFarmBSMS>().apply {
                for (i in 0 until jsonArray.length()) {
                    val obj = jsonArray.getJSONObject(i).toString()
                    this.add(
                        Gson().fromJson(
                            obj,
                            object : TypeToken<UserInFarmBSMS>() {}.type
                        )
                    )
                }
            }
        }
        //Particles
        if (!data.isNull("particle")) {
            var jsonArray = data.getJSONArray("particle")
            //Parse list of particle
            particleList = mutableListOf<ParticleBMSM>().apply {
                for (i in 0 until jsonArray.length()) {
                    val obj = jsonArray.getJSONObject(i).toString()
                    this.add(
                        Gson().fromJson(
                            obj,
                            object : TypeToken<ParticleBMSM>() {}.type
                        )
                    )
                }
            }
        }
        //GeoObjects
        if (!data.isNull("geo_object")) {
            var jsonArray = data.getJSONArray("geo_object")
            //Parse list of geo_object
            geoObjectList = mutableListOf<GeoObject>().apply {
                for (i in 0 until jsonArray.length()) {
                    val obj = jsonArray.getJSONObject(i).toString()
                    this.add(
                        Gson().fromJson(
                            obj,
                            object : TypeToken<GeoObject>() {}.type
                        )
                    )
                }
            }
        }

        //Culture Type
        if (!data.isNull("culture_type")) {
            var jsonArray = data.getJSONArray("culture_type")
            //Parse list of culture_type
            cultureTypeList = mutableListOf<CultureTypeBSMS>().apply {
                for (i in 0 until jsonArray.length()) {
                    val obj = jsonArray.getJSONObject(i).toString()
                    this.add(
                        Gson().fromJson(
                            obj,
                            object : TypeToken<CultureTypeBSMS>() {}.type
                        )
                    )
                }
            }
        }
        //Culture
        val cultureTable = "culture"
        // The name is kept in a variable so the same key is used for parsing here and for the
        // insert into the culture table later.
        if (!data.isNull(cultureTable)) {
            var jsonArray = data.getJSONArray(cultureTable)
            //Parse list of culture
            cultureList = mutableListOf<CultureBSMS>().apply {
                for (i in 0 until jsonArray.length()) {
                    val obj = jsonArray.getJSONObject(i).toString()
                    this.add(
                        Gson().fromJson(
                            obj,
                            object : TypeToken<CultureBSMS>() {}.type
                        )
                    )
                }
            }
        }
        //Task
        if (!data.isNull("task")) {
            var jsonArray = data.getJSONArray("task")
            //Parse list of task
            taskList = mutableListOf<TaskBSMS>().apply {
                for (i in 0 until jsonArray.length()) {
                    val obj = jsonArray.getJSONObject(i).toString()
                    this.add(
                        Gson().fromJson(
                            obj,
                            object : TypeToken<TaskBSMS>() {}.type
                        )
                    )
                }
            }
        }
        //Question
        if (!data.isNull("question")) {
            var jsonArray = data.getJSONArray("question")
            //Parse list of question
            questionList = mutableListOf<QuestionBSMS>().apply {
                for (i in 0 until jsonArray.length()) {
                    val obj = jsonArray.getJSONObject(i).toString()
                    this.add(
                        Gson().fromJson(
                            obj,
                            object : TypeToken<QuestionBSMS>() {}.type
                        )
                    )
                }
            }
        }
        //Answer
        if (!data.isNull("answer")) {
            var jsonArray = data.getJSONArray("answer")
            //Parse list of answer
            answerList = mutableListOf<AnswerBSMS>().apply {
                for (i in 0 until jsonArray.length()) {
                    val obj = jsonArray.getJSONObject(i).toString()
                    this.add(
                        Gson().fromJson(
                            obj,
                            object : TypeToken<AnswerBSMS>() {}.type
                        )
                    )
                }
            }
        }
        //Monitoring_session
        if (!data.isNull("monitoring_session")) {
            var jsonArray = data.getJSONArray("monitoring_session")
            //Parse list of monitoring_session
            monitoringSessionList = mutableListOf<MonitoringSessionBSMS>().apply {
                for (i in 0 until jsonArray.length()) {
                    val obj = jsonArray.getJSONObject(i).toString()
                    this.add(
                        Gson().fromJson(
                            obj,
                            object : TypeToken<MonitoringSessionBSMS>() {}.type
                        )
                    )
                }
            }
        }
        //task_on_geo_object
        if (!data.isNull("task_on_geo_object")) {
            var jsonArray = data.getJSONArray("task_on_geo_object")
            //Parse list of task_on_geo_object
            taskOnGeoObjetList = mutableListOf<TaskOnGeoObjectBSMS>().apply {
                for (i in 0 until jsonArray.length()) {
                    val obj = jsonArray.getJSONObject(i).toString()
                    this.add(
                        Gson().fromJson(
                            obj,
                            object : TypeToken<TaskOnGeoObjectBSMS>() {}.type
                        )
                    )
                }
            }
        }
        //given_answer
        if (!data.isNull("given_answer")) {
            var jsonArray = data.getJSONArray("given_answer")
            //Parse list of given_answer
            givenAnswerList = mutableListOf<GivenAnswerBSMS>().apply {
                for (i in 0 until jsonArray.length()) {
                    val obj = jsonArray.getJSONObject(i).toString()
                    this.add(
                        Gson().fromJson(
                            obj,
                            object : TypeToken<GivenAnswerBSMS>() {}.type
                        )
                    )
                }
            }
        }
        //For each item in geoObject list, make subscribing to fcm
        for (go: GeoObject in geoObjectList) {
            // A geo object with gid 12 yields the topic "gid_12".
            val topic = "gid_" + go.gid
            // Subscription is asynchronous, and the loop does not wait for it, so the database
            // work and the main activity start before any result arrives.
            FirebaseMessaging.getInstance().subscribeToTopic(topic)
                .addOnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        // A failed subscription is only logged at verbose level; login still
                        // completes.
                        Log.v(LOGIN_SERVICE, "Error in subscribing to topic: $topic")
                    }
                }
        }
        //For each item in uifList, make subscribing to fcm
        for (uif: UserInFarmBSMS in userInFarmList) {
            // Only entries whose farm_id equals 4 get a topic; all others are skipped here but are
            // still stored below.
            if(uif.farm_id == 4) {
                // An entry with uif_id 7 yields the topic "uif_id_7".
                val topic = "uif_id_" + uif.uif_id
                FirebaseMessaging.getInstance().subscribeToTopic(topic)
                    .addOnCompleteListener { task ->
                        if (!task.isSuccessful) {
                            Log.v(LOGIN_SERVICE, "Error in subscribing to topic: $topic")
                        }
                    }
            }
        }
        //Save data into SQLite
        var myDb = DbOpenHelper.getInstance(context)
        //Delete the storage
        myDb.deleteDatabase()

        //Insert user data
        myDb.insert("abds_user", myDb.toContentValues(mutableListOf(user)))

        ///////////////////////
        // Insert Other data //
        ///////////////////////
        //Insert farm data
        myDb.insert("farm", myDb.toContentValues(farmList))
        //Insert user_in_farm data
        myDb.insert("user_in_farm", myDb.toContentValues(userInFarmList))
        //Insert culture data
        myDb.insert(cultureTable, myDb.toContentValues(cultureList))
        //Insert culture_type data
        myDb.insert("culture_type", myDb.toContentValues(cultureTypeList))
        //Insert task data
        myDb.insert("task", myDb.toContentValues(taskList))
        //Insert question data
        myDb.insert("question", myDb.toContentValues(questionList))
        //Insert answer data
        myDb.insert("answer", myDb.toContentValues(answerList))
        //Insert particle data
        myDb.insert("particle", myDb.toContentValues(particleList))
        //Insert monitoring_session data
        myDb.insert("monitoring_session", myDb.toContentValues(monitoringSessionList))
        //Insert geo_object data
        myDb.insert("geo_object", myDb.toContentValues(geoObjectList))
        //Insert task_on_geo_object data
        myDb.insert("task_on_geo_object", myDb.toContentValues(taskOnGeoObjetList))
        //Insert given_answer data
        myDb.insert("given_answer", myDb.toContentValues(givenAnswerList))

        //Update timestamp of the last successful sync
        updateLastSyncTimestampSharedPreferences(context)
        //Finally login the user
        callingActivity.startApplicationMainActivity()
    }

    /**
     * Handles an unsuccessful reply; the local database and preferences are left unchanged.
     */
    override fun onErrorRequest(jsonObject: JSONObject) {
        // getInt throws if "statusCode" is missing or not numeric, and then showError is not
        // reached.
        val statusCode = jsonObject.getInt("statusCode")
        callingActivity.showError(statusCode)
    }

    //Map every declared field of T with a non-null value into one ContentValues per element
    private inline fun <reified T> DbOpenHelper.toContentValues(listOfT: List<T>): List<ContentValues> {
        // An empty input list gives an empty result, so the matching insert receives no rows.
        val contentValuesList = mutableListOf<ContentValues>()
        // Because T is reified, this reads the fields of the list's static element type;
        // declaredFields covers only fields declared on T itself, not on its superclasses.
        val fields = T::class.java.declaredFields
        for (element in listOfT) {
            var contentValues = ContentValues()
            for (f in fields) {
                // Kotlin properties are backed by private fields, so access must be enabled before
                // get can read them.
                f.isAccessible = true
                val fName = f.name
                // These names are skipped so that serialization and Parcelable members, and the
                // "$change" field if present, never become column values.
                if (fName != "serialVersionUID" && fName != "\$change" && fName != "CREATOR") {
                    // A field with a null value is left out entirely. For example, an element with
                    // id 3 and name null yields values holding only the key "id".
                    val fValue = f.get(element)
                    if (fValue != null) {
                        // The ContentValues returned by putValue replaces the current one, so the
                        // next field is added to the returned object.
                        contentValues = putValue(contentValues, fName, fValue)
                    }
                }
            }
            // A row is added for every element, even one whose fields were all null or skipped, so
            // the output size always equals the input size.
            contentValuesList.add(contentValues)
        }
        return contentValuesList
    }
}
