/*
 * Shows a recap row for a question that is not a photo question. A text reply shows its single
 * answer, or a placeholder when the answer is blank. Any other reply type shows all given answers,
 * one per line.
 */
package com.example.android.adapter_and_holder

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.android.R
import com.example.android.model.QuestionAnsweredExtendedBMSM
import com.example.android.utility.REPLY_TYPE

class RecapOtherViewHolder(context: Context, view: View) : RecyclerView.ViewHolder(view) {

    private val textViewQuestion = itemView?.findViewById<TextView>(R.id.list_question)
    private val textViewAnswer = itemView?.findViewById<TextView>(R.id.list_answer)

    private var holderContext = context

    fun bind(qae: QuestionAnsweredExtendedBMSM) {
        this.textViewQuestion?.text = qae.text

        // A text reply reads only the first given answer.
        if (qae.reply_type == REPLY_TYPE.TEXT.value) {
            val givenAnswer = qae.givenAnswers[0]
            // Uses the placeholder if the text is null, empty, the literal "null", or only
            // whitespace.
            if(!givenAnswer.text.isNullOrEmpty() && givenAnswer.text != "null" && (givenAnswer.text!!.trim() != "")) {
                this.textViewAnswer?.text = givenAnswer.text
            } else {
                this.textViewAnswer?.text = holderContext.getString(R.string.empty_text_placeholder)
            }
        } else {
            var completeAnswer = ""
            // Joins the answers with newlines and adds no newline after the last one. For example,
            // answers "A" and "B" give "A\nB".
            for (givenAnswer in qae.givenAnswers) {
                completeAnswer += givenAnswer.text
                if(givenAnswer != qae.givenAnswers[qae.givenAnswers.size - 1])
                    completeAnswer += "\n"
            }
            this.textViewAnswer?.text = completeAnswer
        }
    }

}
