/*
 * Supplies the pages of a tabbed pager with a fixed page count. Each page's fragment is chosen by
 * position: the TAB_MODE task and map positions get their own fragments, and every other position
 * gets a GenericStepFragment.
 */
package com.example.android.adapter_and_holder

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.example.android.fragment.MapModeFragment
import com.example.android.fragment.TaskModeFragment
import com.example.android.fragment.step.GenericStepFragment
import com.example.android.utility.TAB_MODE

class TabAdapter(fm: FragmentManager, private var totalTabs: Int) : FragmentStatePagerAdapter(fm) {

    // Returns total number of pages
    override fun getCount(): Int {
        return totalTabs
    }

    // Returns the fragment to display for that page
    override fun getItem(position: Int): Fragment {
        // A new fragment is built on each call, so nothing from an earlier instance is reused by
        // this method.
        return if (position == TAB_MODE.TASK_MODE.value) TaskModeFragment()
        else if (position == TAB_MODE.MAP_MODE.value) MapModeFragment()
        else GenericStepFragment()

    }
}
