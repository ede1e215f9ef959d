/*
 * Question record holding an id string, text, reply_type code and task_id.
 */
package com.example.android.model

data class Question (
    val question_id: String,
    val text: String,
    val reply_type: Int,
    val task_id: Int
    )
