/*
 * Sends form posts and multipart file uploads to the backend through Fuel coroutines and passes
 * each reply body, as a string, to a ResponseHandler. Endpoint URLs are rebuilt from BASE_URL on
 * every read, so a changed system property applies to the next request. If the request throws, the
 * handler receives a JSON failure object instead of a server body.
 */
package com.example.android.utility

import android.util.Log
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.coroutines.awaitStringResponse
import com.github.kittinunf.fuel.core.FileDataPart
import org.json.JSONObject
import java.io.File

class ConnectionHelper {

    /**
     * Failure reply: every request that fails hands the handler a new JSON of its own, with
     * statusCode 500 instead of a server body.
     */
    private val jsonObject get() = JSONObject().put(STATUS_CODE, SERVER_ERROR)

    companion object {
        // The backend's address: the system property "backend.url" points the app at another one.
        val BASE_URL: String get() = System.getProperty("backend.url", "https://api.example/app/")
        const val TEST_URL = "https://api.example/test_app/"
        const val CONNECTION_HELPER_TAG = "[ConnectionHelper]"
        val STORE_TASK_ON_FIELD_ANSWERS get() = "${BASE_URL}store_task_on_geo_object_answers.php"
        val SYNC_TASK_ON_FIELD get() = "${BASE_URL}sync_task_on_geo_object.php"
        val GET_TASK_ON_FIELD get() = "${BASE_URL}get_task_on_geo_object.php"
        const val SERVER_ERROR = 500
        const val FIREBASE_ERROR = 503
        const val STATUS_CODE = "statusCode"
        const val DATA = "data"
        val LOGIN get() = "${BASE_URL}login.php"
    }

    suspend fun httpPost(
        serviceName: String,
        parameters: List<Pair<String, Any?>>,
        responseHandler: ResponseHandler
    ) {
        var result: String? = null
        try {

            // The response triple is destructured and only the body is kept; errors raised by
            // awaitStringResponse go to the catch below.
            val (_, _, strResult) = Fuel
                .post(serviceName, parameters)
                .header(
                    mutableMapOf(
                        "Content-Type" to "application/x-www-form-urlencoded", //converte i parametri in forma chiave-valore.
                        "X-CASEVersion" to 1
                    )
                )
                .awaitStringResponse()
            result = strResult

        } catch (e: Exception) {
            // On failure, answer with a server error that carries the first parameter's togo_id, if any
            val dataObject = JSONObject()
            // Only the first pair is checked, so [("togo_id", 7), ...] yields
            // {"statusCode":500,"data":{"togo_id":7}}, while togo_id in a later position leaves
            // data empty.
            val iterator = parameters.iterator()
            if (iterator.hasNext()) {
                val next = iterator.next()
                if (next.first == "togo_id")
                    dataObject.put("togo_id", next.second)
            }
            result = jsonObject.put(DATA, dataObject).toString()
        } finally {
            Log.v(CONNECTION_HELPER_TAG, result)

            // Both paths set result before this runs, so the handler gets either the server body
            // or the failure JSON.
            responseHandler.onReceivingResponse(result!!)
        }
    }

    suspend fun httpUpload(
        serviceName: String,
        parameters: List<Pair<String, Any?>>,
        files: List<Pair<Int, String>>,
        responseHandler: ResponseHandler
    ) {
        var result: String? = null
        try {
            val upload = Fuel.upload(serviceName, parameters = parameters)

            for (file in files) {
                // The Int becomes the part name and the String is the file path, so (3,
                // "/x/a.jpg") sends that file as part "3".
                upload.add(FileDataPart(File(file.second), "${file.first}"))
            }

            val (_, _, strResult) = upload.header(mutableMapOf("X-CASEVersion" to 1)).awaitStringResponse()
            result = strResult
        } catch (e: Exception) {
            // An upload failure gives only statusCode 500, with no data field.
            result = jsonObject.toString()
        } finally {
            responseHandler.onReceivingResponse(result!!)
        }
    }
}
