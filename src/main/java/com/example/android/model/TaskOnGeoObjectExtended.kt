/*
 * Flat record combining a task assignment with the names of its geo object, task, farm and
 * optional culture, so one object can carry all of it.
 */
package com.example.android.model

/**
 * Because state is a var and data-class equals and hashCode use it, changing it while the object
 * is a HashMap key or in a HashSet makes lookups miss.
 */
data class TaskOnGeoObjectExtended(
                        val id_togo: Int,
                        val assignment_timestamp: String,
                        val end_timestamp: String?,
                        val completed_timestamp: String?,
                        var state: Int,
                        val user_id: Int?,
                        val start_date: String?,
                        val end_date: String?,
                        val type: Int,
                        val gid: Int,
                        val geo_object_name: String,
                        val id_ct: Int?,
                        val id_culture: Int?,
                        val culture_name: String?,
                        val id_task: Int,
                        val task_name: String,
                        val particle_id: Int,
                        val farm_id: Int,
                        val farm_name:String
                        )
