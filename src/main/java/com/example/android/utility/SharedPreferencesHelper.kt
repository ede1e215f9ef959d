package com.example.android.utility

/**
 * Preference key names. Renaming one strands values already stored under the old key.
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
