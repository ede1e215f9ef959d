/*
 * Holds a question's id, text, reply type and the task it belongs to.
 */
package com.example.android.model

data class QuestionBSMS(
    val question_id: String,
    val text: String,
    val reply_type: Int,
    val task_id: Int
)
