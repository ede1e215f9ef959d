/*
 * Links a user id to a farm id between two required date strings.
 */
package com.example.android.model

data class UserInFarm(
    val uif_id: Int,
    val user_id: Int,
    val farm_id: Int,
    val date_start: String,
    val date_end: String
)
