package com.example.android.model

/**
 * One row of the culture table; field names are its column names.
 */
data class CultureBSMS(
    val culture_id: Int,
    val name: String
)
