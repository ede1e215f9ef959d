/*
 * Callback interface that receives a result as one string.
 */
package com.example.android.utility

interface ResponseHandler {
    fun onReceivingResponse(result: String)
}
