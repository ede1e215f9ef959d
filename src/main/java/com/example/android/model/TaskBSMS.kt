/*
 * Immutable data holder for one task; culture_id may be null.
 */
package com.example.android.model

data class TaskBSMS (
    val task_id: Int,
    val name: String,
    val gps_required: Int,
    val first_question: String,
    val culture_id: Int?
)
