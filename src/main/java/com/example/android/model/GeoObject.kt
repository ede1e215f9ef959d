/*
 * Immutable record whose geom, ct_id and date_end may be null; dates stay strings.
 */
package com.example.android.model

data class GeoObject (
    val gid : Int,
    val geom : String?,
    val name : String,
    val ct_id : Int?,
    val ms_id : Int,
    val particle_id : Int,
    val date_start : String,
    val date_end : String?,
    val type : Int
)
