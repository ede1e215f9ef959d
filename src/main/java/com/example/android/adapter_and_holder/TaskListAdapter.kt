/*
 * Binds a list of extended tasks to a RecyclerView. Each row holder is created with an inflater
 * taken from the parent. Binding passes the context, the task at that position and the click
 * callback to TaskViewHolder.bind. The row count is the list size, and the list is read as given,
 * so the adapter must be notified before later changes show.
 */
package com.example.android.adapter_and_holder

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.example.android.model.TaskOnGeoObjectExtended

/* The adapter to display the task list */
class TaskListAdapter(
    private val context: Context,
    private val list: List<TaskOnGeoObjectExtended>,
    private val clickListener: (TaskOnGeoObjectExtended) -> Unit
) : RecyclerView.Adapter<TaskViewHolder>() {

    /* (non-Javadoc)
     * @see androidx.recyclerview.widget.RecyclerView.Adapter#onCreateViewHolder(android.view.ViewGroup, int)
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TaskViewHolder {
        // The inflater comes from the parent's context, so rows are inflated with the theme of the
        // hosting view.
        val inflater = LayoutInflater.from(parent.context)
        return TaskViewHolder(inflater, parent)
    }

    /* (non-Javadoc)
     * @see androidx.recyclerview.widget.RecyclerView.Adapter#onBindViewHolder(androidx.recyclerview.widget.RecyclerView.ViewHolder, int)
     */
    override fun onBindViewHolder(holder: TaskViewHolder, position: Int) {
        // RecyclerView passes positions from 0 to getItemCount() minus one, so this lookup stays
        // inside the list.
        val task: TaskOnGeoObjectExtended = list[position]
        holder.bind(context, task, clickListener)
    }

    override fun getItemCount(): Int = list.size



}
