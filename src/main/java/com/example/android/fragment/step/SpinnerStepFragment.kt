/*
 * Runs a drop-down question. answerList is seeded with the first answer before the listener is
 * attached, and each selection then replaces that single entry, so the list holds one answer.
 */
package com.example.android.fragment.step

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Spinner
import com.example.android.R
import com.example.android.adapter_and_holder.SpinnerAnswerAdapter

/**
 * Drop-down step: answerList holds the selected answer, the first one until another is picked.
 */
class SpinnerStepFragment: GenericQuestionStepFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.spinner_step_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val answers = this.questionExtended.answers
        // Seeding covers a user who never touches the spinner. answers[0] throws on an empty
        // answer list, so the question needs at least one answer.
        answerList.add(answers[0])
        requireView().findViewById<Spinner>(R.id.spinner_answers).run {
            adapter = SpinnerAnswerAdapter(requireContext(), answers)
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // Clearing before adding replaces the previous choice. For example, picking
                    // position 2 after the default turns [answers[0]] into [answers[2]].
                    answerList.clear()
                    answerList.add(answers[position])
                }
                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
        }
    }
}
