package com.example.android.fragment.step

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.example.android.R

/**
 * Free text step: the activity reads the typed text from R.id.edit_text_answer.
 */
class TextStepFragment: GenericQuestionStepFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.text_step_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The typed text is given under the question's single answer.
        answerList.add(this.questionExtended.answers[0])
    }
}
