/*
 * Extends the photo pager so a long press on a page opens a contextual action mode with a delete
 * item. Choosing delete reports the pressed page's position to the listener. The long press sets
 * actionMode and selectedPosition. The delete item reads the position and resets it. Closing the
 * mode clears actionMode, so a later long press can start a new one.
 */
package com.example.android.adapter_and_holder

import android.content.Context
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.ViewGroup

import androidx.appcompat.view.ActionMode

import com.example.android.R
import com.example.android.activity.SingleTaskActivity

/* The adapter to give the possibility to delete a photo */
class ViewPagerAdapterWithMenu(
    context: Context,
    photoPaths: List<String>,
    var actionModeListener: ActionModeListener
) : ViewPagerAdapter(context, photoPaths) {

    /**
     * Non-null while an action mode is open, which stops a second long press from starting
     * another.
     */
    var actionMode: ActionMode? = null
    /**
     * Holds -1 when no page is selected.
     */
    private var selectedPosition = -1

    // Interface to communicate the action mode with the photo adapter
    interface ActionModeListener {
        fun onDeleteClicked(position: Int)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Add the long click listener to start the action mode

        val view = super.instantiateItem(container, position) as ViewGroup
        view.setOnLongClickListener {
            // The action mode starts only when the context is a SingleTaskActivity; with any other
            // context the long press is consumed and nothing happens.
            if (actionMode == null && context is SingleTaskActivity) {
                actionMode = context.startSupportActionMode(actionModeCallback)
                it.isSelected = true
                // The position is the one this page had when it was instantiated.
                selectedPosition = position
            }
            // Returning true consumes the long press so no normal click follows it.
            return@setOnLongClickListener true
        }
        return view
    }


    private val actionModeCallback = object : ActionMode.Callback {

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            val inflater: MenuInflater = mode.menuInflater
            inflater.inflate(R.menu.menu_camera_activity, menu)
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            // Returning false tells the framework the menu was not changed.
            return false
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            return when (item.itemId) {
                R.id.delete_photo -> {
                    if (selectedPosition != -1) {
                        actionModeListener.onDeleteClicked(selectedPosition)
                    }
                    // Finishing the mode triggers onDestroyActionMode, which clears actionMode.
                    mode.finish()
                    // Resetting to -1 means a later delete cannot reuse this position until a new
                    // long press sets one.
                    selectedPosition = -1
                    true
                }
                else -> false
            }
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            actionMode = null
        }
    }
}
