/*
 * Bottom sheet of map filter checkboxes that passes their states to a SetFilterInterface callback
 * when its button is pressed, then closes. The callback comes from the secondary constructor, or,
 * for an instance rebuilt through the no-argument constructor, from the target fragment in
 * onCreate. Either way it is set before any click can reach it.
 */
package com.example.android.fragment.bottom_sheet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.appcompat.widget.AppCompatCheckBox

import com.example.android.R
import com.example.android.fragment.SetFilterInterface
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import org.jetbrains.anko.find
import org.jetbrains.anko.sdk27.coroutines.onClick

/**
 * The no-argument constructor leaves callback unset: a sheet the framework recreated takes it from
 * its target fragment in onCreate.
 */
class MapFilterBottomSheetFragment() : BottomSheetDialogFragment() {

    private lateinit var callback: SetFilterInterface

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws if the target fragment is null or does not implement SetFilterInterface.
        if (!::callback.isInitialized) callback = targetFragment as SetFilterInterface
    }

    constructor(callback: SetFilterInterface) : this() {
        this.callback = callback
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.map_filter_bottom_sheet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each time the view is created the boxes are reset, with filter1 on and filter3 and
        // filter4 off, whatever filters were applied before.
        requireView().find<AppCompatCheckBox>(R.id.map_checkbox_filter1).isChecked = true
        requireView().find<AppCompatCheckBox>(R.id.map_checkbox_filter3).isChecked = false
        requireView().find<AppCompatCheckBox>(R.id.map_checkbox_filter4).isChecked = false

        requireView().find<Button>(R.id.map_controls_button).onClick {
            // Only three checkbox states are read, and the last three arguments are always false.
            callback.setFilters(
                requireView().find<AppCompatCheckBox>(R.id.map_checkbox_filter1).isChecked,
                requireView().find<AppCompatCheckBox>(R.id.map_checkbox_filter3).isChecked,
                requireView().find<AppCompatCheckBox>(R.id.map_checkbox_filter4).isChecked,
                false,
                false,
                false
            )
            dismiss()
        }
    }
}
