/*
 * Shows a list of answers as checkboxes in a RecyclerView, where each answer can be checked or
 * unchecked on its own. It creates CheckBoxViewHolder rows, restores each row's checked state from
 * a set of positions, and installs a row click handler at bind time. That handler toggles the box,
 * updates the set, and calls onAnswerClicked or onAnswerUnclicked on the AnswerHolderListener.
 */
package com.example.android.adapter_and_holder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.example.android.R
import com.example.android.model.AnswerBSMS

class CheckBoxAnswerAdapter(var list: List<AnswerBSMS>, private var listener: AnswerHolderListener) : RecyclerView.Adapter<CheckBoxViewHolder>() {

    /**
     * Positions of the checked answers.
     */
    private val checkedPositions = mutableSetOf<Int>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CheckBoxViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(R.layout.checkbox_item, parent, false)
        return CheckBoxViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Each bind replaces the row's click listener, so a recycled holder reports the answer at its
     * current position.
     */
    override fun onBindViewHolder(viewHolder: CheckBoxViewHolder, position: Int) {

        val answer: AnswerBSMS = list[position]
        viewHolder.bind(answer)
        // Recycled holders take their checked state from checkedPositions, not from the state left
        // in the view.
        viewHolder.checkBoxAnswer?.isChecked = position in checkedPositions

        viewHolder.onAnswerClicked(object : View.OnClickListener {

            override fun onClick(view: View?) {
                // the checkbox itself is not clickable, so the item click toggles it
                viewHolder.checkBoxAnswer?.isChecked = !viewHolder.checkBoxAnswer!!.isChecked
                // The branch reads the state after the toggle, so a box that was unchecked becomes
                // checked and is reported as clicked.
                if (viewHolder.checkBoxAnswer!!.isChecked) {
                    checkedPositions.add(position)
                    listener.onAnswerClicked(answer)
                } else {
                    checkedPositions.remove(position)
                    listener.onAnswerUnclicked(answer)
                }

            }

        })

    }
}
