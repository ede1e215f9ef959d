/*
 * Shows a question's answers as a checkbox list in a RecyclerView and records which ones the user
 * ticks. onViewCreated lets the parent set up questionExtended and answerList first. It then gives
 * CheckBoxAnswerAdapter a copy of the answers and a listener that adds an answer to answerList
 * when it is clicked and removes it when it is unclicked.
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
import com.example.android.adapter_and_holder.CheckBoxAnswerAdapter
import com.example.android.model.AnswerBSMS

class CheckBoxStepFragment: GenericQuestionStepFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.recycler_view_step_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // This must run first because it assigns the lateinit questionExtended and answerList that
        // the adapter and listener read; without it, those reads throw.
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.recycler_view)!!.run {
            layoutManager = LinearLayoutManager(activity)
            adapter = CheckBoxAnswerAdapter(
                this@CheckBoxStepFragment.questionExtended.answers.toMutableList(),
                object : AnswerHolderListener {
                    override fun onAnswerClicked(answer: AnswerBSMS) {
                        answerList.add(answer)
                    }
                    override fun onAnswerUnclicked(answer: AnswerBSMS) {
                        // remove drops only the first equal entry, so an answer added twice keeps
                        // one copy.
                        answerList.remove(answer)
                    }
                }
            )
        }
    }

    companion object {
        const val CHECKBOX_FRAGMENT: String = "[CheckBoxFragment]"
    }
}
