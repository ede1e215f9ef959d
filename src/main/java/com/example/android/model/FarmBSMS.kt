package com.example.android.model

/**
 * One row of the farm table; field names are its column names.
 */
data class FarmBSMS(
    val farm_id: Int,
    val name: String
)
