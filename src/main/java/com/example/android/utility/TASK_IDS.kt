/*
 * Gives four task kinds fixed integer ids, numbered one through four.
 */
package com.example.android.utility

enum class TASK_IDS(val value: Int) {
    SPINACH_CASE_TASK(0x1),
    TRAP_INSTALLATION(0x2),
    TRAP_PASSIVE(0x3),
    TRAP_ACTIVE(0x4)
}
