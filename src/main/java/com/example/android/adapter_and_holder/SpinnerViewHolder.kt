/*
 * Keeps the text view of a spinner row, found once per inflated row so recycled rows can reuse it.
 */
package com.example.android.adapter_and_holder

import android.view.View
import android.widget.TextView

import com.example.android.R

class SpinnerViewHolder(itemView: View) {
    var textView: TextView? = null
    init {

        textView = itemView.findViewById<View>(R.id.item_text) as TextView
    }
}
