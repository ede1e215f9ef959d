/*
 * Uploads the answers to a task, together with files, and records on success that the local task
 * was sent. A success reply either maps a locally created task id to its new server id or names
 * one togo id. A 403 error means the server already holds the task. Its data then carries the
 * server's copies of the geo object, task and answers, which are parsed with Gson and synced into
 * the database passed to the constructor.
 */
package com.example.android.service

import android.util.Log
import com.example.android.model.GeoObject
import com.example.android.model.GivenAnswerBSMS
import com.example.android.model.TaskOnGeoObjectBSMS
import com.example.android.utility.AbstractResponse
import com.example.android.utility.ConnectionHelper
import com.example.android.utility.DbOpenHelper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.json.JSONObject

class StoreTaskOnGeoObjectAnswerService(val params: List<Pair<String, Any>>,
                                        val files: List<Pair<Int, String>>,
                                        val db: DbOpenHelper):AbstractResponse(){
    companion object {
        const val STORE_ANSWERS_SERVICE = "[StoreAnswersService]"
    }

    suspend
    /**
     * Uses httpUpload rather than httpPost so the files list, paired with integer keys, is sent
     * with params.
     */
    fun makeRequest() = ConnectionHelper()
        .httpUpload(
            ConnectionHelper.STORE_TASK_ON_FIELD_ANSWERS,
            params, files, this
        )

    override fun onSuccessfulRequest(jsonObject: JSONObject) {
        val dataResponse = jsonObject.getJSONObject("data")
        // The presence of local_togo_id selects the not-scheduled case. For example, local 3 and
        // server 41 call updateNotScheduledTaskAsSent(3, 41); server_togo_id must then be present
        // or getInt throws.
        if(dataResponse.has("local_togo_id")){
            val localTogoId = dataResponse.getInt("local_togo_id")
            val serverTogoId = dataResponse.getInt("server_togo_id")
            Log.v(STORE_ANSWERS_SERVICE,"update not scheduled task $localTogoId to $serverTogoId")
            db.updateNotScheduledTaskAsSent(localTogoId,serverTogoId)
        }else{
            // Without local_togo_id the reply must hold togo_id, or a JSONException is thrown and
            // nothing is marked sent.
            val togoId = dataResponse.getInt("togo_id")
            db.updateTaskAsSent(togoId)
        }
    }

    override fun onErrorRequest(jsonObject: JSONObject) {
        val errorCode = jsonObject.getInt("statusCode")
        // Only status 403 starts a sync; every other error code is just logged.
        if(errorCode != 403)
            Log.v(STORE_ANSWERS_SERVICE,"Error during saving GivenAnswer on server.")
        else{
            Log.v(STORE_ANSWERS_SERVICE,"403: TaskOnGeoObject already on server.")
            val data = jsonObject.getJSONObject("data")
            // Each parsed object is wrapped in a one-element list because the sync methods take
            // lists; missing parts stay empty and are skipped.
            var downloadedGeoObjectList: List<GeoObject> = mutableListOf()
            var downloadedTaskOnGeoObjetList: List<TaskOnGeoObjectBSMS> = mutableListOf()
            var downloadedGivenAnswerList: List<GivenAnswerBSMS> = mutableListOf()

            if(!data.isNull("geo_object")) {
                val json = data.getJSONObject("geo_object").toString()
                downloadedGeoObjectList = mutableListOf(Gson().fromJson<GeoObject>(json, object : TypeToken<GeoObject>() {}.type))
            }
            if(!data.isNull("task_on_geo_object")){
                val json = data.getJSONObject("task_on_geo_object").toString()
                downloadedTaskOnGeoObjetList = mutableListOf(Gson().fromJson<TaskOnGeoObjectBSMS>(json, object : TypeToken<TaskOnGeoObjectBSMS>() {}.type))
            }
            if(!data.isNull("given_answer")){
                val jsonArray = data.getJSONArray("given_answer")
                val givenAnswerList = mutableListOf<GivenAnswerBSMS>()
                for (i in 0 until jsonArray.length()) {
                    val json = jsonArray.getJSONObject(i).toString()
                    givenAnswerList.add(Gson().fromJson<GivenAnswerBSMS>(json, object : TypeToken<GivenAnswerBSMS>() {}.type))
                }
                downloadedGivenAnswerList = givenAnswerList
            }
            //sync DB for new data
            if(downloadedGeoObjectList.size!=0)
                db.syncLocalGeoObjectWithServerData(downloadedGeoObjectList)
            if(downloadedTaskOnGeoObjetList.size!=0){
                // Answers are synced only for the togo ids the task sync reports as updated or
                // new. With no task in the reply, or an empty result, the downloaded answers are
                // ignored.
                val updatedOrNewTogoIdList = db.syncLocalTaskOnGeoObjectWithServerData(downloadedTaskOnGeoObjetList)
                if(updatedOrNewTogoIdList.size!=0)
                    db.syncLocalGivenAnswerWithServerData(downloadedGivenAnswerList, updatedOrNewTogoIdList)
            }
            Log.v(STORE_ANSWERS_SERVICE,"403: TaskOnGeoObject and related data updated")
        }
    }
}
