/*
 * Holds one checkbox row and gives the adapter its text and its whole-row click listener.
 */
package com.example.android.adapter_and_holder

import android.view.View
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import com.example.android.R
import com.example.android.model.AnswerBSMS

class CheckBoxViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    var checkBoxAnswer: CheckBox? = null

    init {
        checkBoxAnswer = itemView?.findViewById(R.id.checkbox_item)
    }

    fun bind(answer: AnswerBSMS) {
        this.checkBoxAnswer?.text = answer.text
        // Turns off the checkbox's own clicks, so the row's click listener is the one that changes
        // its state.
        this.checkBoxAnswer!!.isClickable = false
    }

    /**
     * The listener goes on the row view, not on the checkbox.
     */
    fun onAnswerClicked(onClickListener: View.OnClickListener) {
        itemView.setOnClickListener(onClickListener)
    }
}
