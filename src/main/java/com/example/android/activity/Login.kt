/*
 * Callback for the login outcome: open the main screen or report a status code.
 */
package com.example.android.activity

interface Login {
    fun startApplicationMainActivity()
    fun showError(statusCode: Int)
}
