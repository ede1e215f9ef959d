/*
 * Callbacks an answer list uses to report an answer's selection changing.
 */
package com.example.android.adapter_and_holder

import com.example.android.model.AnswerBSMS

interface AnswerHolderListener {
    fun onAnswerClicked(answer: AnswerBSMS)
    fun onAnswerUnclicked(answer: AnswerBSMS)
}
