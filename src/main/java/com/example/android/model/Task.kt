/*
 * Holds a task's id, its name and a culture id.
 */
package com.example.android.model

data class Task(
    val task_id: Int,
    val name: String,
    val culture_id: Int
)
