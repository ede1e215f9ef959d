/*
 * Shows answers as radio buttons in a RecyclerView, where only one answer can be chosen. A single
 * checkedPosition decides which row is checked. A click stores the row's position and asks every
 * row to rebind, which clears the others. The listener then hears that this answer was clicked and
 * that every other answer was unclicked.
 */
package com.example.android.adapter_and_holder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.example.android.R
import com.example.android.model.AnswerBSMS

class RadioButtonAnswerAdapter(var list: List<AnswerBSMS>, private var listener: AnswerHolderListener) : RecyclerView.Adapter<RadioButtonViewHolder>() {

    /**
     * -1 matches no row, so nothing is checked until the first click.
     */
    private var checkedPosition = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RadioButtonViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(R.layout.radio_item, parent, false)
        return RadioButtonViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(viewHolder: RadioButtonViewHolder, position: Int) {

        val answer: AnswerBSMS = list[position]
        viewHolder.bind(answer)
        viewHolder.radioAnswer?.isChecked = position == checkedPosition

        viewHolder.onAnswerClicked(object : View.OnClickListener {
            override fun onClick(view: View?) {

                checkedPosition = position
                viewHolder.radioAnswer!!.isChecked = true
                // Rebinding all rows makes each recompute isChecked from checkedPosition. For
                // example, clicking row 2 after row 0 unchecks row 0 and checks row 2.
                notifyItemRangeChanged(0, list.size)

                if (viewHolder.radioAnswer!!.isChecked) {
                    listener.onAnswerClicked(answer)
                    // The other items are found by equality with the clicked answer, so the
                    // listener gets one unclick for each other item in the list.
                    for (item in list) {
                        if (item != answer) {
                            listener.onAnswerUnclicked(item)
                        }
                    }

                } else {
                    listener.onAnswerUnclicked(answer)
                }
            }
        })
    }
}
