/*
 * Asks the server for one task on a geo object and, on success, turns the response's data object
 * into a GeoObject, a TaskOnGeoObjectBSMS and a list of GivenAnswerBSMS with Gson. It then writes
 * them into the local database and shows a notification. makeRequest hands this instance to
 * ConnectionHelper as the response handler, so the two overrides below receive the reply. The togo
 * id works with shared preferences: onErrorRequest saves it there, and a handled success removes
 * it. The constructor's context is used for the database, string resources, notifications and
 * preferences.
 */
package com.example.android.service

import android.content.ContentValues
import android.content.Context
import com.example.android.R
import com.example.android.model.GeoObject
import com.example.android.model.GivenAnswerBSMS
import com.example.android.model.TaskOnGeoObjectBSMS
import com.example.android.utility.AbstractResponse
import com.example.android.utility.ConnectionHelper
import com.example.android.utility.DbOpenHelper
import com.example.android.utility.TASK_TYPE
import com.example.android.utility.createNotification
import com.example.android.utility.removeTogoIdFromSharedPreferences
import com.example.android.utility.saveTogoIdInSharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.jetbrains.anko.db.intParser
import org.json.JSONObject
import java.lang.reflect.Field

/***
 * @param {params} parameters to be passed at the API url.
 */
class GetTaskOnGeoObjectService(val params: List<Pair<String, Any>>,
                                val context: Context): AbstractResponse(){
    companion object {
        const val GET_TASK_ON_FIELD_SERVICE = "[GetTaskService]"
    }

    suspend
    /**
     * Posts params to GET_TASK_ON_FIELD and passes this object, whose onSuccessfulRequest and
     * onErrorRequest overrides process the reply.
     */
    fun makeRequest() = ConnectionHelper()
        .httpPost(
            ConnectionHelper.GET_TASK_ON_FIELD,
            params, this
        )

    /**
     * All three keys are optional; org.json's isNull is true both for a missing key and for JSON
     * null, so absent parts keep the defaults below.
     */
    override fun onSuccessfulRequest(jsonObject: JSONObject) {
        val data = jsonObject.getJSONObject("data")
        var downloadedGeoObject: GeoObject? = null
        var downloadedTaskOnGeoObjet: TaskOnGeoObjectBSMS? = null
        // An empty default means a missing given_answer array is treated like an unanswered task
        // and takes the new-task branch.
        var downloadedGivenAnswerList: List<GivenAnswerBSMS> = mutableListOf()

        if(!data.isNull("geo_object")) {
            val json = data.getJSONObject("geo_object").toString()
            downloadedGeoObject = Gson().fromJson<GeoObject>(json, object : TypeToken<GeoObject>() {}.type)
        }
        if(!data.isNull("task_on_geo_object")){
            val json = data.getJSONObject("task_on_geo_object").toString()
            downloadedTaskOnGeoObjet = Gson().fromJson<TaskOnGeoObjectBSMS>(json, object : TypeToken<TaskOnGeoObjectBSMS>() {}.type)
        }
        if(!data.isNull("given_answer")){
            val jsonArray = data.getJSONArray("given_answer")
            val givenAnswerList = mutableListOf<GivenAnswerBSMS>()
            // Each array element is turned back into a string and parsed on its own, so one bad
            // element throws and stops the whole sync.
            for (i in 0 until jsonArray.length()) {
                val json = jsonArray.getJSONObject(i).toString()
                givenAnswerList.add(Gson().fromJson<GivenAnswerBSMS>(json, object : TypeToken<GivenAnswerBSMS>() {}.type))
            }
            downloadedGivenAnswerList = givenAnswerList
        }

        val myDb = DbOpenHelper.getInstance(context)

        //only handle GeoObjects already stored locally
        val geoObjectIdList = myDb.getDistinctID("geo_object", "gid", intParser)
        // If the geo object is missing or its gid is not among the local ids, nothing is written, no
        // notification is raised and the togo id stays in shared preferences.
        if(downloadedGeoObject != null && geoObjectIdList.contains(downloadedGeoObject.gid)){
            val notificationTitle: String
            val notificationBody: String

            // Answers present means the task was already completed on the server; zero answers
            // means it is a new task to do.
            if( downloadedGivenAnswerList.size!=0) {
                //TaskOnGeoObject completed
                notificationTitle = context.getString(R.string.notification_title_task_completed)
                notificationBody = context.getString(R.string.empty_string)

                //sync GeoObject
                myDb.syncLocalGeoObjectWithServerData(listOf(downloadedGeoObject))

                //sync TaskOnGeoObject
                //if TaskOnGeoObject.scheduled == TASK_TYPE.SCHEDULED.value i need to sync TaskOnGeoObject
                //else i need to create it
                if(downloadedTaskOnGeoObjet!!.scheduled == TASK_TYPE.SCHEDULED.value)
                    // Scheduled tasks go through the sync method; any other task is inserted as a
                    // new row built by reflection.
                    myDb.syncLocalTaskOnGeoObjectWithServerData(listOf(downloadedTaskOnGeoObjet))
                else
                    myDb.insert("task_on_geo_object",
                        buildContentValues(myDb, mutableListOf(downloadedTaskOnGeoObjet)))

                //sync GivenAnswerBSMS
                myDb.syncLocalGivenAnswerWithServerData(downloadedGivenAnswerList, listOf(downloadedTaskOnGeoObjet.togo_id))
            }else{
                //new TaskOnGeoObject to complete
                notificationTitle = context.getString(R.string.notification_title_new_task)
                notificationBody = context.getString(R.string.notification_body_new_task)

                //put GeoObject to DB
                myDb.insert("geo_object", buildContentValues(myDb, mutableListOf(downloadedGeoObject)))

                //put TaskOnGeoObject to Db
                myDb.insert("task_on_geo_object", buildContentValues(myDb, mutableListOf(downloadedTaskOnGeoObjet)))
            }
            // The same notification id is passed for every task.
            createNotification(context, FirebaseCloudMessagingService.NOTIFY_ID, FirebaseCloudMessagingService.CHANNEL_ID,
                FirebaseCloudMessagingService.CHANNEL_NAME, FirebaseCloudMessagingService.CHANNEL_DESCRIPTION, notificationTitle, notificationBody)
            // The !! also needs the task here; on the new-task branch a missing task_on_geo_object
            // fails at this point after the inserts.
            removeTogoIdFromSharedPreferences(context,downloadedTaskOnGeoObjet!!.togo_id)
        }
    }

    //maps every non-null declared field of each item to a ContentValues entry
    private inline fun <reified T : Any> buildContentValues(db: DbOpenHelper, list: List<T?>): List<ContentValues> {
        val contentValuesList = mutableListOf<ContentValues>()
        val fields: Array<Field> = T::class.java.declaredFields
        for (element in list) {
            var contentValues = ContentValues()
            for (f in fields) {
                // Kotlin properties are backed by private fields, so reflection must open them
                // before reading.
                f.isAccessible = true
                val fName = f.name
                if (fName != "serialVersionUID" && fName != "\$change" && fName != "CREATOR") {
                    val fValue = f.get(element)
                    if (fValue != null)
                        // putValue returns the ContentValues to keep, so the result is reassigned
                        // instead of being dropped.
                        contentValues = db.putValue(contentValues, fName, fValue)
                }
            }
            contentValuesList.add(contentValues)
        }
        return contentValuesList
    }

    /**
     * An error reply must still carry data.togo_id, otherwise getInt throws; the saved id stays in
     * preferences until a successful handling removes it.
     */
    override fun onErrorRequest(jsonObject: JSONObject) {
        val data = jsonObject.getJSONObject("data")
        val togoId = data.getInt("togo_id")
        saveTogoIdInSharedPreferences(context,togoId)
    }
}
