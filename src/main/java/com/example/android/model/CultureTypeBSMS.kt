package com.example.android.model

/**
 * One row of the culture_type table; field names are its column names.
 */
data class CultureTypeBSMS(
    val ct_id: Int,
    val name: String,
    val culture_id: Int
)
