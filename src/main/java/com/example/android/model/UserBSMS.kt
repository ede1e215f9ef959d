/*
 * Holds one user's numeric id, username and two optional name fields.
 */
package com.example.android.model

data class UserBSMS(
    val user_id: Int,
    val username: String,
    val name: String?,
    val surname: String?
)
