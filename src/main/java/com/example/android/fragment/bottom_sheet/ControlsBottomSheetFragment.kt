/*
 * Shows a bottom sheet with three filter checkboxes and three order radio buttons. Pressing the
 * controls button reads their current states, passes them to a SetFilterInterface callback and
 * closes the sheet. The callback either comes from the one-argument constructor or, when the
 * framework recreates the sheet through the empty constructor, is taken from the target fragment
 * in onCreate. onCreate therefore has to run before any click reaches the callback.
 */
package com.example.android.fragment.bottom_sheet

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioButton
import androidx.appcompat.widget.AppCompatCheckBox
import com.example.android.R
import com.example.android.fragment.SetFilterInterface
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** Bottom sheet fragment per la selezione dei filtri */
class ControlsBottomSheetFragment: BottomSheetDialogFragment{


    private lateinit var behavior: BottomSheetBehavior<View>

    /**
     * Set by the one-argument constructor, or, for a sheet the framework recreated, taken from its
     * target fragment in onCreate.
     */
    private lateinit var callback: SetFilterInterface

    /**
     * The no-argument constructor lets the framework recreate the fragment; onCreate then sets
     * callback.
     */
    constructor() {
        // required empty constructor
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The isInitialized check keeps a callback that the constructor already set. If the target
        // fragment is absent or does not implement SetFilterInterface, this cast throws.
        if (!::callback.isInitialized) callback = targetFragment as SetFilterInterface
    }

    constructor(callback: SetFilterInterface){
        this.callback = callback
    }

// ------------------------------------------------------------------------------------------- //

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState:Bundle?
    ): View? {

        return inflater.inflate(R.layout.controls_bottom_sheet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?){

        super.onViewCreated(view, savedInstanceState)

        // Each new view starts with filter1 checked and filter3 and filter4 unchecked, whatever
        // was chosen the last time the sheet was shown. The order radio buttons are not reset
        // here.
        requireView().findViewById<AppCompatCheckBox>(R.id.checkbox_filter1).isChecked = true

        requireView().findViewById<AppCompatCheckBox>(R.id.checkbox_filter3).isChecked = false

        requireView().findViewById<AppCompatCheckBox>(R.id.checkbox_filter4).isChecked = false

        // set the button click listener
        requireView().findViewById<Button>(R.id.controls_button)
            .setOnClickListener(object : View.OnClickListener {

                override fun onClick(view: View) {

                    // The states are read at click time, not when the view is created, so they
                    // match what the user last selected.
                    val filter1 = requireView().findViewById<AppCompatCheckBox>(R.id.checkbox_filter1).isChecked
                    val filter3 = requireView().findViewById<AppCompatCheckBox>(R.id.checkbox_filter3).isChecked
                    val filter4 = requireView().findViewById<AppCompatCheckBox>(R.id.checkbox_filter4).isChecked

                    Log.v("[BottomFilter]", "calling filters ${filter1}${filter3}${filter4}")

                    // The arguments go in the interface's order: order1 becomes orderState, order2
                    // becomes orderDeadline and order3 becomes orderDistance.
                    callback.setFilters(
                        filter1,
                        filter3,
                        filter4,
                        requireView().findViewById<RadioButton>(R.id.order1).isChecked,
                        requireView().findViewById<RadioButton>(R.id.order2).isChecked,
                        requireView().findViewById<RadioButton>(R.id.order3).isChecked
                    )

                    // close the bottom sheet
                    dismiss()
                }
            })

    }



}
