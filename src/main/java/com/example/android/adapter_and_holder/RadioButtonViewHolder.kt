/*
 * Holds one radio-button row and gives the adapter its answer text and a click hook.
 */
package com.example.android.adapter_and_holder

import android.view.View
import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import com.example.android.R
import com.example.android.model.AnswerBSMS

class RadioButtonViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    var radioAnswer: RadioButton? = null

    init {
        radioAnswer = itemView?.findViewById(R.id.radio_item)
        this.radioAnswer!!.isClickable = false; // clicks are handled by the adapter's listener
    }

    fun bind(answer: AnswerBSMS) {
        this.radioAnswer?.text = answer.text
    }

    /**
     * The same listener goes on both the button and the row, so a tap on either one reaches the
     * adapter's handler.
     */
    fun onAnswerClicked(onClickListener: View.OnClickListener) {
        radioAnswer!!.setOnClickListener(onClickListener)
        itemView.setOnClickListener(onClickListener)
    }
}
