/*
 * Shows a recap row for a photo question whose images are cached. The row shows the question text
 * and a ViewPager whose adapter receives the photo paths split from the first given answer.
 */
package com.example.android.adapter_and_holder

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.example.android.R
import com.example.android.model.QuestionAnsweredExtendedBMSM

class RecapImageViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    private val textViewQuestion = itemView?.findViewById<TextView>(R.id.list_question)
    private val viewPagerRecap = itemView?.findViewById<ViewPager>(R.id.view_pager_recap)

    fun bind(context: Context, qae: QuestionAnsweredExtendedBMSM) {
        this.textViewQuestion?.text = qae.text
        val photoPaths = mutableListOf<String>()
        // The first given answer must exist and have non-null text. It holds every path, separated
        // by commas.
        val path = qae.givenAnswers[0].text!!
        val splitted = path.split(',')
        for (photo in splitted) {
            photoPaths.add(photo)
        }
        // Each bind builds a new pager adapter. For example, "a.jpg,b.jpg" passes two paths to it.
        val viewPagerAdapter = ViewPagerAdapter(context, photoPaths)
        this.viewPagerRecap?.adapter = viewPagerAdapter
        viewPagerAdapter.notifyDataSetChanged()
    }

}
