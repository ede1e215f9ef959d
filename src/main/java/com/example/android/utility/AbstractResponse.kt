package com.example.android.utility

import android.util.Log
import org.json.JSONException
import org.json.JSONObject

//Abstract class to handle server responses

abstract class AbstractResponse: ResponseHandler {

    //a statusCode of 200 is handled as success, any other value as an error
    override fun onReceivingResponse(result: String) {
        try {
            val resultJson = JSONObject(result)

            if(resultJson.getInt("statusCode") == 200)
                onSuccessfulRequest(resultJson)
            else
                onErrorRequest(resultJson)

        }catch (e: JSONException){
            Log.v("[ConnectionHelper]", "Not a JSON")
        }
    }

    @Throws(JSONException::class)
    abstract fun onSuccessfulRequest(jsonObject: JSONObject)
    @Throws(JSONException::class)
    abstract fun onErrorRequest(jsonObject: JSONObject)
}
