/*
 * Base for question steps: reads a question and a site name from the fragment arguments and shows
 * them in two text views. answerList is replaced by an empty list each time the view is created,
 * so subclasses call super.onViewCreated before adding answers.
 */
package com.example.android.fragment.step

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.example.android.R
import com.example.android.model.AnswerBSMS
import com.example.android.model.QuestionExtendedBSMS

open class GenericQuestionStepFragment : GenericStepFragment() {

    lateinit var questionExtended: QuestionExtendedBSMS
    // "answerList" is a mutable list we fill with user answers.
    lateinit var answerList: MutableList<AnswerBSMS>

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.answerList = mutableListOf()
        // If either extra is absent, this throws NullPointerException, so both must be in the
        // arguments before the view is created.
        this.questionExtended = arguments?.getParcelable(QUESTION_EXTENDED_EXTRA)
            ?: throw NullPointerException()
        val geoObjectName = arguments?.getString(GEO_OBJECT_NAME_EXTRA)
            ?: throw NullPointerException()
        "${getString(R.string.site)} $geoObjectName".let {
            requireView().findViewById<TextView>(R.id.text_view_step)!!.text = it
        }
        requireView().findViewById<TextView>(R.id.text_view_question)!!.text = questionExtended.text
    }

    companion object {
        const val QUESTION_EXTENDED_EXTRA: String = "question_extended"
        const val GEO_OBJECT_NAME_EXTRA: String = "geo_object_name"
    }

}
