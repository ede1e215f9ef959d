/*
 * Notification kinds, each paired with a fixed integer code.
 */
package com.example.android.utility

enum class NOTIFICATION_TYPE(val value: Int) {
    TASK_ON_GEO_OBJECT(1),
    TASK_ON_GEO_OBJECT_ANSWERED(2),
    RESET_BMBS_TASK_ON_GEO_OBJECT(3)
}
