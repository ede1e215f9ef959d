/*
 * Marks a task as scheduled or not, held as 0 or 1.
 */
package com.example.android.utility

enum class TASK_TYPE(val value: Int) {
    NOT_SCHEDULED(0),
    SCHEDULED(1)
}
