/*
 * Shows a recap row for a photo question that has no cached images. The row gives the question
 * text and how many photos were taken, counted from a comma-separated list of paths in the first
 * given answer.
 */
package com.example.android.adapter_and_holder

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.android.R
import com.example.android.model.QuestionAnsweredExtendedBMSM

class RecapEmptyImageViewHolder(context: Context, view: View) : RecyclerView.ViewHolder(view) {

    private val textViewQuestion = itemView?.findViewById<TextView>(R.id.list_question)
    private val textViewTakenPhotos = itemView?.findViewById<TextView>(R.id.num_taken_photos)

    private var holderContext = context

    fun bind(qae: QuestionAnsweredExtendedBMSM) {
        this.textViewQuestion?.text = qae.text
        // Requires at least one given answer with non-null text, or the call throws.
        val path = qae.givenAnswers[0].text!!
        // Counts one photo per comma-separated entry. For example, "a.jpg,b.jpg,c.jpg" gives 3.
        val numPhotos = path.split(',').size
        this.textViewTakenPhotos?.text = holderContext.getString(R.string.num_taken_photos) + " " + numPhotos.toString()
    }

}
