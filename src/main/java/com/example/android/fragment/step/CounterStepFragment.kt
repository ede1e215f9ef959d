package com.example.android.fragment.step

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.core.content.ContextCompat
import com.example.android.R
import android.graphics.drawable.GradientDrawable

class CounterStepFragment: GenericQuestionStepFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.counter_step_fragment, container, false)
    }

    /**
     * Holds the last parsed field value; starts at 0, the same value an empty field gives.
     */
    var currentCounter: Int = 0

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Must run first: it creates answerList and questionExtended. answers[0] throws if the
        // question has no answers.
        super.onViewCreated(view, savedInstanceState)
        // Since we have here a simple counter instead of complex multi questions step, we define one answer.
        answerList.add(this.questionExtended.answers[0])
        requireView().findViewById<EditText>(R.id.counter_picker)?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) { }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                Log.v("[Counter]", requireView().findViewById<EditText>(R.id.counter_picker)!!.text.toString())
                // Empty text counts as 0. Text that does not parse as an Int, e.g. "2147483648"
                // past its range, keeps the last parsed value.
                this@CounterStepFragment.currentCounter = when (requireView().findViewById<EditText>(R.id.counter_picker)!!.text.toString()) {
                    "" -> 0
                    else -> requireView().findViewById<EditText>(R.id.counter_picker)!!.text.toString().toIntOrNull() ?: currentCounter
                }
            }
        })
        // Create background for counter picker
        val gd = GradientDrawable()
        // GradientDrawable takes the stroke width in pixels, so this is 2 px on every screen
        // density.
        gd.setStroke(2, ContextCompat.getColor(requireContext(), R.color.DarkSlateGray))
        requireView().findViewById<EditText>(R.id.counter_picker)!!.background = gd
    }
}
