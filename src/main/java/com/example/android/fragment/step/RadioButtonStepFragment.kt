/*
 * Runs a single-choice question as a list of answer rows. The adapter gets a copy of the
 * question's answers, and its listener keeps answerList in step with the clicks, so only the
 * chosen answer remains in it.
 */
package com.example.android.fragment.step

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.android.R
import com.example.android.adapter_and_holder.AnswerHolderListener
import com.example.android.adapter_and_holder.RadioButtonAnswerAdapter
import com.example.android.model.AnswerBSMS

/**
 * Single choice step: answerList holds the chosen answer once one is picked.
 */
class RadioButtonStepFragment: GenericQuestionStepFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.recycler_view_step_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.recycler_view)!!.run {
            layoutManager = LinearLayoutManager(activity)
            adapter = RadioButtonAnswerAdapter(
                this@RadioButtonStepFragment.questionExtended.answers.toMutableList(),
                object : AnswerHolderListener {
                    // The adapter reports the chosen answer, then every other one as unclicked.
                    override fun onAnswerClicked(answer: AnswerBSMS) {
                        // The contains check stops a repeat click on the same answer from adding
                        // it twice. The unclick calls for the others then leave it as the only
                        // entry: with A chosen, picking B gives [A, B], and unclicking A leaves
                        // [B].
                        if (!answerList.contains(answer)) answerList.add(answer)
                    }
                    override fun onAnswerUnclicked(answer: AnswerBSMS) {
                        answerList.remove(answer)
                    }
                }
            )
        }
    }
}
