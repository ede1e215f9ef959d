/*
 * Shows a placeholder whose only text is a string resource id passed in the arguments under
 * "messageToShowId".
 */
package com.example.android.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.example.android.R

/**
 * Shown instead of a recap while the task's row is being replaced by a sync.
 */
class UpdatingTaskRecapFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.updating_task_recap_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // requireArguments throws if the fragment was created without an arguments bundle, so the
        // caller must set one holding the message id.
        view.findViewById<TextView>(R.id.text_view_message).setText(requireArguments().getInt("messageToShowId"))
    }
}
