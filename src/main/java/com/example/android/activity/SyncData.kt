/*
 * Callback that receives a sync result as a status code.
 */
package com.example.android.activity

interface SyncData {
    fun showSyncResult(statusCode: Int)
}
