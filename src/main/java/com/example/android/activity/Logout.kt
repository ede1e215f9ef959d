/*
 * Callback for opening the login activity.
 */
package com.example.android.activity

interface Logout {
    fun startApplicationLoginActivity()
}
