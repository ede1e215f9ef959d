/*
 * Links a user id to a farm id; only the end date may be null.
 */
package com.example.android.model

data class UserInFarmBSMS(
    val uif_id: Int,
    val user_id: Int,
    val farm_id: Int,
    val date_start: String,
    val date_end: String?
)
