/*
 * Stores and reads String, Int and Boolean values in the app's default SharedPreferences, with the
 * runtime type of the paired value choosing the typed call. On top of that it keeps a last-sync
 * timestamp and a comma-separated set of togo IDs. Each ID update runs through the application
 * context: it reads the stored string, splits it, changes the list and writes the joined result
 * back.
 */
package com.example.android.utility

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Key names for stored values; the functions below use string literals that match
 * LAST_SYNC_TIMESTAMP and TOGO_TO_REQUEST rather than these constants.
 */
object SharedPreferencesHelper {
    const val SHARED_PREFERENCES_HELPER_TAG = "SharedPreferencesHelper"
    const val RESET_BMSB_TOGO = "reset_bmsb_togo"
    const val TOGO_TO_REQUEST = "togo_to_request"
    const val LAST_SYNC_TIMESTAMP = "last_sync_timestamp"
    const val LAST_EXPIRED_CHECK = "last_expired_check"
    const val LOGGED = "logged"
    const val BADGE_COUNT = "badge_count"
}

/**
 * apply() makes the change visible in memory at once and writes it to disk asynchronously; any
 * value type other than String, Int or Boolean throws IllegalStateException.
 */
fun Context.putInSharedPreferences(pair: Pair<String, Any>) {
    val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
    val key = pair.first
    val toSave = pair.second

    when (toSave) {
        is String -> preferences.edit().putString(key, toSave).apply()
        is Int -> preferences.edit().putInt(key, toSave).apply()
        is Boolean -> preferences.edit().putBoolean(key, toSave).apply()
        else -> error("Type not allowed in SharedPreferences")
    }
}

/**
 * The default's runtime type picks the getter, so callers cast the result to that type; for
 * example, BADGE_COUNT to 0 returns an Int. Reading a key that was stored under another type makes
 * the SharedPreferences getter throw ClassCastException.
 */
fun Context.getFromSharedPreferences(pair: Pair<String, Any>): Any {
    val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
    val key = pair.first
    val default = pair.second

    return when (default) {
        is String -> preferences.getString(key, default)
        is Int -> preferences.getInt(key, default)
        is Boolean -> preferences.getBoolean(key, default)
        else -> error("Type not allowed in SharedPreferences")
    }
}

// function to update the Last Sync Date time in SharedPreferences
fun Context.updateLastSyncTimestampSharedPreferences() {
    // The timestamp uses the device's default time zone and locale.
    val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    val todayDateTimeStr = formatter.format(Date(System.currentTimeMillis()))

    this.applicationContext.putInSharedPreferences(Pair("last_sync_timestamp", todayDateTimeStr))
    Log.v("SharedPreferencesHelper", "updateLastSyncTimestampSharedPreferences: $todayDateTimeStr")
}

// The ids of a stored togo_to_request value. Without the check, splitting "" gives [""], so
// adding 7 would store ",7".
private fun splitTogoIds(togoToRequestStr: String): ArrayList<String> {
    val togoToRequestList = ArrayList<String>()
    if (togoToRequestStr.trim().isNotEmpty()) {
        togoToRequestList.addAll(togoToRequestStr.split(","))
    }
    return togoToRequestList
}

// function to add the togoID to the comma-separated list kept in SharedPreferences
fun Context.saveTogoIdInSharedPreferences(togoId: Int) {
    var togoToRequestStr = this.applicationContext.getFromSharedPreferences(
        pair = Pair("togo_to_request", "")
    ) as String

    val togoToRequestList = splitTogoIds(togoToRequestStr)

    val togoIdStr = togoId.toString()
    // An ID that is already present leaves the list unchanged, so the stored value acts as a set;
    // for example, "3,7" plus 7 stays "3,7".
    if (!togoToRequestList.contains(togoIdStr)) {
        togoToRequestList.add(togoIdStr)
    }

    togoToRequestStr = togoToRequestList.joinToString(",")

    this.applicationContext.putInSharedPreferences(Pair("togo_to_request", togoToRequestStr))
    Log.v("SharedPreferencesHelper", "saveTogoIdInSharedPreferences: $togoToRequestStr")
}

fun Context.removeTogoIdFromSharedPreferences(togoId: Int) {
    var togoToRequestStr = this.applicationContext.getFromSharedPreferences(
        pair = Pair("togo_to_request", "")
    ) as String

    val togoToRequestList = splitTogoIds(togoToRequestStr)

    val togoIdStr = togoId.toString()
    // Writes only when the ID was present; otherwise the log shows the unchanged stored string.
    if (togoToRequestList.contains(togoIdStr)) {
        togoToRequestList.remove(togoIdStr)
        togoToRequestStr = togoToRequestList.joinToString(",")

        this.applicationContext.putInSharedPreferences(Pair("togo_to_request", togoToRequestStr))
    }

    Log.v("SharedPreferencesHelper", "removeTogoIdFromSharedPreferences: $togoToRequestStr")
}

// Most callers pass the context as the first argument instead of calling these as extensions.
@JvmName("putInSharedPreferencesOf")
fun putInSharedPreferences(ctx: Context, pair: Pair<String, Any>) = ctx.putInSharedPreferences(pair)
/**
 * The JvmName annotations give these wrappers JVM names that differ from the extension functions,
 * which compile to the same static signatures taking a Context first.
 */
@JvmName("getFromSharedPreferencesOf")
fun getFromSharedPreferences(ctx: Context, pair: Pair<String, Any>) = ctx.getFromSharedPreferences(pair)
@JvmName("updateLastSyncTimestampSharedPreferencesOf")
fun updateLastSyncTimestampSharedPreferences(ctx: Context) = ctx.updateLastSyncTimestampSharedPreferences()
@JvmName("saveTogoIdInSharedPreferencesOf")
fun saveTogoIdInSharedPreferences(ctx: Context, togoId: Int) = ctx.saveTogoIdInSharedPreferences(togoId)
@JvmName("removeTogoIdFromSharedPreferencesOf")
fun removeTogoIdFromSharedPreferences(ctx: Context, togoId: Int) = ctx.removeTogoIdFromSharedPreferences(togoId)
