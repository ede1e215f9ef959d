/*
 * Converts between JSON text and objects with a fresh Gson per call; the reified readers keep
 * generic type arguments through an anonymous TypeToken subclass.
 */
package com.example.android.utility

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.json.JSONArray

private inline fun <reified T> fromGson(json:String):T {
    return Gson().fromJson(json, object: TypeToken<T>() {}.type)
}
/**
 * Each array element must be a JSON object, which is turned back into text and parsed on its own.
 */
private inline fun <reified T> fromGsonArray(jsonArray: JSONArray): MutableList<T> {
    return mutableListOf<T>().apply {
        for (i in 0 until jsonArray.length()) {
            add(
                Gson().fromJson(jsonArray.getJSONObject(
                    i).toString(), object: TypeToken<T>() {}.type)
            )
        }
    }
}
fun <T> toGson(`object`:Any):String {
    return Gson().toJson(`object`)
}
@JvmName("toGsonOf")
fun Any.toGson(): String = toGson<Any>(this)
