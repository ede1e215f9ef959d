/*
 * Immutable user record pairing a numeric id with username and names.
 */
package com.example.android.model

data class User(val user_id:Int, val username: String, val name: String, val surname: String)
