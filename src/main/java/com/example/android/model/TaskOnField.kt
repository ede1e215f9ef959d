/*
 * Data holder linking task_id, user_id and cof_id; only state can change.
 */
package com.example.android.model

data class TaskOnField (
    val tof_id: Int,
    val timestamp_assignment: String,
    val timestamp_end: String?,
    val timestamp_completed: String?,
    var state: Int,
    val user_id: Int,
    val cof_id: Int,
    val task_id: Int,
    val scheduled: Int

)
