/*
 * Record of one task assigned on a geo object, with nullable timestamps, user, geometry and
 * precision.
 */
package com.example.android.model

/**
 * Only state is mutable, and it is part of equals and hashCode.
 */
data class TaskOnGeoObjectBSMS(
        val togo_id: Int,
        val timestamp_assignment: String,
        val timestamp_end: String?,
        val timestamp_completed: String?,
        var state: Int,
        val user_id: Int?,
        val gid: Int,
        val geom: String?,
        val prec_in_m: Int?,
        val task_id: Int,
        val scheduled: Int
        )
