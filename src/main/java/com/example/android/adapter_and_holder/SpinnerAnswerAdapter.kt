/*
 * Shows a list of answers in a spinner, one row per answer with the answer text in it. Each new
 * row gets a SpinnerViewHolder stored in its tag, so recycled rows skip the view lookup. The open
 * dropdown uses the same rows as the closed spinner.
 */
package com.example.android.adapter_and_holder

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

import com.example.android.R
import com.example.android.model.AnswerBSMS

class SpinnerAnswerAdapter(context: Context, val answerList: List<AnswerBSMS>) :
    ArrayAdapter<AnswerBSMS>(context, 0, answerList) {

    private var layoutInflater =
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val answer = answerList[position]
        var view: View? = convertView
        var viewHolder: SpinnerViewHolder
        if (convertView != null) {
            // A recycled row always carries the holder set on it when it was inflated below, so
            // the cast holds for rows this adapter made.
            viewHolder = convertView.tag as SpinnerViewHolder
        } else {
            view = layoutInflater.inflate(R.layout.string_item, parent, false)
            viewHolder = SpinnerViewHolder(view!!)
            view.tag = viewHolder
        }

        viewHolder.textView!!.text = answer.text

        // The view is never null here: it is either the recycled row or the row just inflated.
        return view!!
    }


    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return getView(position, convertView, parent)
    }


}
