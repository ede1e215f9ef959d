/*
 * Posts the sync request with the caller's params and passes itself as the response handler. When
 * AbstractResponse routes a status-200 reply to onSuccessfulRequest, the service decodes the
 * geo_object, task_on_geo_object and given_answer arrays under "data" with Gson. It then merges
 * them into the local database through DbOpenHelper. Answers are merged only after the task merge,
 * because that merge returns the task ids the answer sync needs. The "bmsb_reset" value in the
 * reply decides whether the outcome is reported to the calling SyncData screen or raised as a
 * notification with a cleared preference flag.
 */
package com.example.android.service

import android.content.Context
import com.example.android.R
import com.example.android.activity.SyncData
import com.example.android.model.GeoObject
import com.example.android.model.GivenAnswerBSMS
import com.example.android.model.TaskOnGeoObjectBSMS
import com.example.android.utility.AbstractResponse
import com.example.android.utility.ConnectionHelper
import com.example.android.utility.DbOpenHelper
import com.example.android.utility.SYNC_TYPE
import com.example.android.utility.createNotification
import com.example.android.utility.putInSharedPreferences
import com.example.android.utility.updateLastSyncTimestampSharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.json.JSONException
import org.json.JSONObject

//A class for syncing the Task on geo object webservice

class SyncTaskOnGeoObjectService(val callingActivity:SyncData, val params: List<Pair<String, Any>>, val context: Context): AbstractResponse() {

    companion object{
        const val SYNC_TASK_ON_FIELD_SERVICE = "[SyncTaskService]"
    }

    /**
     * The reply is not returned here; it arrives later through onReceivingResponse, because this
     * object is passed to httpPost as the handler.
     */
    suspend fun makeRequest() {

        return ConnectionHelper().httpPost(ConnectionHelper.SYNC_TASK_ON_FIELD, params, this)

    }

    @Throws(JSONException::class)
    override fun onSuccessfulRequest(jsonObject: JSONObject) {

        // Each list starts empty, so a missing or null key leaves that category empty. The size
        // checks below then skip its database call.
        var downloaded_geo_object_list: List<GeoObject> = ArrayList<GeoObject>()
        var downloaded_task_on_togo_list: List<TaskOnGeoObjectBSMS> = ArrayList<TaskOnGeoObjectBSMS>()
        var downloaded_given_answer_list: List<GivenAnswerBSMS> = ArrayList<GivenAnswerBSMS>()

        // If "data" is missing, getJSONObject throws JSONException. AbstractResponse catches it
        // and only logs, so nothing is stored and the timestamp is not updated.
        val data = jsonObject.getJSONObject("data")

        //put all the geo_objects received by the server into an array
        if(!data.isNull("geo_object")){
            val tempArray = data.getJSONArray("geo_object")
            val tempList = ArrayList<GeoObject>()

            for (i in 0 until tempArray.length()){
                val objectLocal = tempArray.getJSONObject(i)
                val jsonLocal = objectLocal.toString()
                // Each element is turned back into a string and parsed by Gson into the model
                // class, so JSON keys must match the model's field names.
                val entity = Gson().fromJson(jsonLocal, object : TypeToken<GeoObject>(){}.type) as GeoObject
                tempList.add(entity)
            }

            downloaded_geo_object_list = tempList
        }

        if(!data.isNull("task_on_geo_object")){
            val tempArray = data.getJSONArray("task_on_geo_object")
            val tempList = ArrayList<TaskOnGeoObjectBSMS>()

            for (i in 0 until tempArray.length()){
                val objectLocal = tempArray.getJSONObject(i)
                val jsonLocal = objectLocal.toString()
                val entity = Gson().fromJson(jsonLocal, object : TypeToken<TaskOnGeoObjectBSMS>(){}.type) as TaskOnGeoObjectBSMS
                tempList.add(entity)
            }

            downloaded_task_on_togo_list = tempList
        }

        if(!data.isNull("given_answer")){
            val tempArray = data.getJSONArray("given_answer")
            val tempList = ArrayList<GivenAnswerBSMS>()

            for (i in 0 until tempArray.length()){
                val objectLocal = tempArray.getJSONObject(i)
                val jsonLocal = objectLocal.toString()
                val entity = Gson().fromJson(jsonLocal, object : TypeToken<GivenAnswerBSMS>(){}.type) as GivenAnswerBSMS
                tempList.add(entity)
            }

            downloaded_given_answer_list = tempList
        }


        // All three merges share this one DbOpenHelper instance.
        val myDb = DbOpenHelper.getInstance(context)

        if(downloaded_geo_object_list.size != 0)
            myDb.syncLocalGeoObjectWithServerData(downloaded_geo_object_list)

        if(downloaded_task_on_togo_list.size != 0){
            // The returned ids are the tasks that were inserted or changed. If no tasks were
            // downloaded, or none changed, the downloaded answers are not passed to the database
            // at all.
            val updatedOrNewTogoIdList = myDb.syncLocalTaskOnGeoObjectWithServerData(downloaded_task_on_togo_list)

            if(updatedOrNewTogoIdList.size != 0)
                myDb.syncLocalGivenAnswerWithServerData(downloaded_given_answer_list, updatedOrNewTogoIdList)
        }


        // This is read after the database writes. If the key is absent, getInt throws, so the
        // merged data stays but the UI, preference and timestamp steps below are skipped.
        val bmsbTOGOReset = data.getInt("bmsb_reset")

        // A manual full sync only reports the status code to the screen. It leaves the
        // notification and the "reset_bmsb_togo" flag untouched.
        if(bmsbTOGOReset == SYNC_TYPE.MANUAL_ALL.value){

            //passes the statusCode to the calling activity to show the sync result
            val statusCode = jsonObject.getInt("statusCode")
            callingActivity.showSyncResult(statusCode)

        }
        else {
            //creates a notification and reset the flag in the sharedPreferences

            if (downloaded_task_on_togo_list.isNotEmpty()) {

                // A notification appears only when at least one task arrived, and its body is
                // empty.
                val notificationTitle = context.getString(R.string.notification_bmsb_reset)
                val notificationBody = ""

                createNotification(context,
                    FirebaseCloudMessagingService.NOTIFY_ID,
                    FirebaseCloudMessagingService.CHANNEL_ID,
                    FirebaseCloudMessagingService.CHANNEL_NAME,
                    FirebaseCloudMessagingService.CHANNEL_DESCRIPTION,
                    notificationTitle,
                    notificationBody
                )
            }

            // The flag is cleared whether or not a notification was shown.
            putInSharedPreferences(context.applicationContext, Pair("reset_bmsb_togo", false))

        }

        //updates the timestamp for the last synchronization done
        updateLastSyncTimestampSharedPreferences(context)



    }

    /**
     * Called for any statusCode other than 200. It writes no local data and does not update the
     * last-sync timestamp.
     */
    @Throws(JSONException::class)
    override fun onErrorRequest(jsonObject: JSONObject) {

        // A missing "data" or "bmsb_reset" throws JSONException, which AbstractResponse only logs,
        // so the screen gets no result.
        val data = jsonObject.getJSONObject("data")

        val bmsbTOGOReset = data.getInt("bmsb_reset")

        //in case of manual synchronization show the sync result to the user
        if(bmsbTOGOReset == SYNC_TYPE.MANUAL_ALL.value) {

            //passes the statusCode to the calling activity to show the sync result
            val statusCode = jsonObject.getInt("statusCode")
            callingActivity.showSyncResult(statusCode)

        }
    }
}
