/*
 * Same fields as MonitoringSession, except that date_end may be null.
 */
package com.example.android.model

data class MonitoringSessionBSMS (
    val ms_id : Int,
    val user_id : Int,
    val date_start: String,
    val date_end : String?
)
