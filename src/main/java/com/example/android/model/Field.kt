/*
 * Immutable value holding an integer gid, a string particle_id and a name.
 */
package com.example.android.model

data class Field (
    val gid : Int,
    val particle_id : String,
    val name : String
)
