/*
 * Looks up the row's number picker when it is built and casts it to NumberPicker.
 */
package com.example.android.adapter_and_holder

import android.view.View
import android.widget.NumberPicker
import com.example.android.R

class NumberPickerHolder(itemView: View) {

    var numberPicker: NumberPicker? = itemView.findViewById<View>(R.id.number_picker_item) as NumberPicker

}
