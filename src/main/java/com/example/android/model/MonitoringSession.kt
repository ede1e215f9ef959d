/*
 * Immutable session record whose start and end dates are non-null strings.
 */
package com.example.android.model

data class MonitoringSession (
    val ms_id : Int,
    val user_id : Int,
    val date_start: String,
    val date_end : String
)
