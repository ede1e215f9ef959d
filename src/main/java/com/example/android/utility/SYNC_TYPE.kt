/*
 * Sync modes, each paired with a fixed integer code.
 */
package com.example.android.utility

enum class SYNC_TYPE(val value: Int) {
    MANUAL_ALL(0),
    SINCE_LAST_SYNC(1)
}
