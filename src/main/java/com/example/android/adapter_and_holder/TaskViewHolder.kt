/*
 * Renders one task row in the task list. bind fills in the title and a place line built from the
 * object and farm names. It then picks a state icon and a labelled date line from the task's state
 * and sets the row's click listener. displayDate turns a stored "yyyy-MM-dd HH:mm:ss" timestamp
 * into a label followed by day/month/year and hour:minute. Expired tasks are drawn half
 * transparent.
 */
package com.example.android.adapter_and_holder

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.example.android.R
import com.example.android.model.TaskOnGeoObjectExtended
import com.example.android.utility.STATE
import com.google.android.material.chip.Chip

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class TaskViewHolder(inflater: LayoutInflater, parent: ViewGroup) :
    RecyclerView.ViewHolder(inflater.inflate(R.layout.list_item, parent, false)) {

    private val titleView: TextView? = itemView.findViewById(R.id.list_title)
    private val textViewPart: TextView? = itemView.findViewById(R.id.list_part)
    private val textViewDeadline: TextView? = itemView.findViewById(R.id.list_deadline)
    private val textViewDescription: TextView? = itemView.findViewById(R.id.list_part)
    private val stateImageView: ImageView? = itemView.findViewById(R.id.image_view_upload_status)
    private val listElement: LinearLayout? = itemView.findViewById(R.id.list_element)
    private var stateChip: Chip? = null


    fun bind(
        context: Context,
        task: TaskOnGeoObjectExtended,
        clickListener: (TaskOnGeoObjectExtended) -> Unit
    ) {

        titleView?.text = task.task_name


        val simpleDate = SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.ITALIAN)
        val calendar = Calendar.getInstance()
        calendar.time = simpleDate.parse(task.end_timestamp)

        // Every occurrence of the fixed farm prefix is removed from the farm name, giving a line
        // like the place label, the object name, then the shortened farm name in parentheses.
        textViewDescription?.text = context.getString(R.string.place) + " " +
                task.geo_object_name + " (" + task.farm_name.replace("Azienda Agricola ", "") + ")"


        val state: Int = task.state
        // Holders are recycled, so the alpha is reset before each bind; otherwise a row last bound
        // to an expired task would stay faded.
        listElement?.alpha = 1f
        // Both completed states show the completion time and the other states show the deadline. A
        // state matching none of the five branches keeps the icon and date text from the row's
        // previous binding.
        if (state == STATE.COMPLETED.value) {
            stateImageView?.setImageDrawable(ResourcesCompat.getDrawable(context.resources, R.drawable.ic_status_done_single_tick, context.theme))
            textViewDeadline?.text =
                displayDate(context.getString(R.string.completed_on), task.completed_timestamp.toString(), context)

        } else if (state == STATE.COMPLETED_AND_UPLOADED.value) {
            stateImageView?.setImageDrawable(ResourcesCompat.getDrawable(context.resources, R.drawable.ic_status_done_double_tick, context.theme))
            textViewDeadline?.text =
                displayDate(context.getString(R.string.completed_on), task.completed_timestamp.toString(), context)
        } else if (state == STATE.ENABLED.value) {
            stateImageView?.setImageDrawable(ResourcesCompat.getDrawable(context.resources, R.drawable.ic_status_enabled, context.theme))
            textViewDeadline?.text = displayDate(context.getString(R.string.deadline), task.end_timestamp.toString(), context)
        } else if (state == STATE.TODO.value) {
            stateImageView?.setImageDrawable(ResourcesCompat.getDrawable(context.resources, R.drawable.ic_status_todo, context.theme))
            textViewDeadline?.text = displayDate(context.getString(R.string.deadline), task.end_timestamp.toString(), context)
        } else if (state == STATE.EXPIRED.value) {
            stateImageView?.setImageDrawable(ResourcesCompat.getDrawable(context.resources, R.drawable.ic_status_expired, context.theme))
            listElement?.alpha = 0.5f
            listElement?.isClickable = false
            textViewDeadline?.text = displayDate(context.getString(R.string.expired_on), task.end_timestamp.toString(), context)
        }


        // The listener is set again on every bind so it captures the current task and replaces the
        // one from any earlier binding.
        itemView.setOnClickListener { clickListener(task) }

    }


    /**
     *
     * Return the given text followed by the date in format D/MM/YYYY and the time in format HH:mm
     * @return String
     */
    @Throws(ParseException::class)
    private fun displayDate(strText: String, strDate: String, context: Context): String {
        // Uses a 24-hour pattern; a string that does not match throws ParseException, which the
        // caller does not catch.
        val simpleDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ITALIAN)
        val calendar = Calendar.getInstance()
        calendar.time = simpleDate.parse(strDate)
        var month: Int = calendar.get(Calendar.MONTH) + 1             // aggiungo 1 perché in Calendar il numero del mese parte da 0
        var hour = calendar.get(Calendar.HOUR_OF_DAY)
        var minute = calendar.get(Calendar.MINUTE)

        val strHour = context.getString(R.string.hour)
        val vizString: StringBuilder = StringBuilder()

        vizString.append("$strText: ")
        // The day is not padded, so day 5 with month 3 gives "5/03".
        vizString.append(calendar.get(Calendar.DAY_OF_MONTH))
        vizString.append("/")
        // Pads single-digit values to two digits by checking their length: 3 becomes "03", while
        // 12 stays "12". The hour and minute below are padded the same way, so 9 and 7 give
        // "09:07".
        vizString.append(if (month.toString().length != 1) month.toString() else "0$month")
        vizString.append("/")
        vizString.append(calendar.get(Calendar.YEAR))
        vizString.append("    $strHour: ")
        vizString.append(if (hour.toString().length != 1) hour.toString() else "0$hour")
        vizString.append(":")
        vizString.append(if (minute.toString().length != 1) minute.toString() else "0$minute")

        return vizString.toString()
    }
}
