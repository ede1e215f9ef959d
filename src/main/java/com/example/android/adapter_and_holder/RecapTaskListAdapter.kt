/*
 * Drives the recap RecyclerView of answered questions, using three row kinds. getItemViewType
 * picks the kind from each question's reply type and the cache state of its first answer.
 * onCreateViewHolder inflates the matching layout and holder. onBindViewHolder casts the holder
 * back by its view type and binds the question to it.
 */
package com.example.android.adapter_and_holder

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.example.android.R
import com.example.android.model.QuestionAnsweredExtendedBMSM
import com.example.android.utility.CACHE
import com.example.android.utility.REPLY_TYPE

class RecapTaskListAdapter(private val context: Context, private val list: List<QuestionAnsweredExtendedBMSM>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View-type codes, shared by getItemViewType, onCreateViewHolder and onBindViewHolder.
     */
    companion object {
        const val IMAGE = 0
        const val EMPTY_IMAGE = 1
        const val OTHER = 2
    }


    /**
     * RecyclerView passes back the codes from getItemViewType, and that method only returns these
     * three. Any other code would leave viewHolder null, and the final !! would throw.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var viewHolder: RecyclerView.ViewHolder? = null
        val inflater = LayoutInflater.from(parent.context)
        Log.v("Single Recap", viewType.toString())
        when (viewType) {
            IMAGE -> {
                val v = inflater.inflate(R.layout.recap_image_item, parent, false)
                viewHolder = RecapImageViewHolder(v)
            }
            EMPTY_IMAGE -> {
                val v = inflater.inflate(R.layout.recap_empty_image_item, parent, false)
                viewHolder = RecapEmptyImageViewHolder(this.context, v)
            }
            OTHER -> {
                val v = inflater.inflate(R.layout.recap_other_item, parent, false)
                viewHolder = RecapOtherViewHolder(this.context, v)
            }
        }
        return viewHolder!!
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * A photo question whose first answer is cached becomes IMAGE, and an uncached one becomes
     * EMPTY_IMAGE. Every other reply type becomes OTHER. Photo questions must have at least one
     * given answer.
     */
    override fun getItemViewType(position: Int): Int {
        val qae: QuestionAnsweredExtendedBMSM = list[position]
        return if (qae.reply_type == REPLY_TYPE.PICTURE.value) {
            if (qae.givenAnswers[0].cache == CACHE.CACHED.value) IMAGE
            else EMPTY_IMAGE
        } else
            OTHER
    }

    /**
     * The casts depend on onCreateViewHolder having built the holder class that matches each view
     * type.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        Log.v("Single Recap", position.toString())
        val qae: QuestionAnsweredExtendedBMSM = list[position]

        Log.v("Single Recap", qae.toString())

        when (viewHolder.itemViewType) {

            // Only the image holder takes the context at bind time, because it needs it to build
            // the pager adapter. The other two holders keep the context from construction.
            IMAGE -> {
                val imageViewHolder = viewHolder as RecapImageViewHolder
                imageViewHolder.bind(context, qae)
            }

            EMPTY_IMAGE -> {
                val emptyImageViewHolder = viewHolder as RecapEmptyImageViewHolder
                emptyImageViewHolder.bind(qae)
            }

            OTHER -> {
                val textViewHolder = viewHolder as RecapOtherViewHolder
                textViewHolder.bind(qae)
            }

        }

    }
}
