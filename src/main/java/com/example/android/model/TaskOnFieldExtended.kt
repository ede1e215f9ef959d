/*
 * Flat data holder that joins a task-on-field record with its field, culture and task details;
 * only state can change.
 */
package com.example.android.model

data class TaskOnFieldExtended(
    val id_tof: Int,
    val assignment_timestamp: String,
    val end_timestamp: String?,
    val completed_timestamp: String?,
    var state: Int,
    val id_cof: Int,
    val gid: Int,
    val field_name: String,
    val id_c: Int,
    val culture_name: String,
    val start_date: String?,
    val end_date: String?,
    val id_t: Int,
    val task_name: String
    )
