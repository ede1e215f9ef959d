package com.example.android.model

/**
 * The answer row of the older task_on_field helper: the same table and shape as AnswerBSMS.
 */
typealias Answer = AnswerBSMS
