package com.example.android.fragment.step

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import com.example.android.R
import java.util.Calendar

class DatepickerStepFragment: GenericQuestionStepFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.datepicker_step_fragment, container, false)
    }

    var currentDate: String = ""

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Must run first: it sets answerList and questionExtended. answers[0] throws on an empty
        // answer list.
        super.onViewCreated(view, savedInstanceState)
        // Since we have here a simple datepicker instead of complex multi questions step, we define one answer.
        answerList.add(this.questionExtended.answers[0])
        // Opens on today's date in the device's default time zone.
        Calendar.getInstance().let {
            // The callback's month is zero-based like Calendar.MONTH, so 1 is added: month 2 is
            // kept as 3.
            requireView().findViewById<DatePicker>(R.id.date_picker)!!.init(it.get(Calendar.YEAR), it.get(Calendar.MONTH), it.get(Calendar.DAY_OF_MONTH)
            ) { _, year, month, dayOfMonth ->
                currentDate = "$dayOfMonth/${month + 1}/$year"
                Log.v("[DatePicker]", currentDate)
            }
        }
    }
}
