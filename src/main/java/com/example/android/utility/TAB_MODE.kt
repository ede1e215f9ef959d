/*
 * Names two tab modes, each tied to a fixed integer value.
 */
package com.example.android.utility

enum class TAB_MODE(val value: Int) {
    TASK_MODE(0),
    MAP_MODE(1)
}
