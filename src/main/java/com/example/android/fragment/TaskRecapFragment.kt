package com.example.android.fragment

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.android.R
import com.example.android.adapter_and_holder.RecapTaskListAdapter
import com.example.android.model.QuestionAnsweredExtendedBMSM

/** Pagina del task riassuntivo dopo la fine di un task di un sito */
class TaskRecapFragment : Fragment(){

    /**
     * Argument keys the caller must fill in the Bundle before the fragment is shown.
     */
    companion object {
        const val TASK_RECAP_FRAGMENT = "[RecapFragment]"
        const val GEO_OBJECT_NAME_EXTRA = "geoObjectName"
        const val ANSWER_LIST = "answerList"
    }

    override fun onCreateView (
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {


        // Inflate the layout for this fragment
        return inflater.inflate(
            R.layout.recap_task_fragment,
            container,
            false
        )
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?){
        // Both arguments are required: a missing answer array or site name throws a
        // NullPointerException via !!.
        super.onViewCreated(view, savedInstanceState)

        // recupera la lista di tutte le domande
        val answerList = arguments?.getParcelableArray(ANSWER_LIST)!!

        // recupera il nome esteso del sito
        val geoObjectName = arguments?.getString(GEO_OBJECT_NAME_EXTRA)!!

        // imposta il titolo con il nome del sito
        val siteLabel = requireContext().getString(R.string.site)

        // The site label and the site name are joined by one space.
        val text =  "$siteLabel $geoObjectName"
        requireView().findViewById<TextView>(R.id.text_view_step).text = text

        // prende dalla lista solo le risposte che sono di tipo QuestionAnsweredExtendedBMSM
        val questionAnsweredExtendedList = ArrayList<QuestionAnsweredExtendedBMSM>()
        for (answer in answerList) {
            // Entries of any other type are dropped silently, so the list may be shorter than the
            // array or empty; an empty list still reaches the adapter.
            if (answer is QuestionAnsweredExtendedBMSM){
                questionAnsweredExtendedList.add(answer)

                Log.v(TASK_RECAP_FRAGMENT, "questionAnsweredExtended: $answer")
            }
        }

        Log.v(TASK_RECAP_FRAGMENT, "questionAnsweredExtendedList.size: ${questionAnsweredExtendedList.size}")

        // inizializza la recyclerview
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.task_recap_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(activity)

        val adapter = RecapTaskListAdapter(requireContext().applicationContext, questionAnsweredExtendedList)

        recyclerView.adapter = adapter
    }


}
