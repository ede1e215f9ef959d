/*
 * Sort orders, each paired with a fixed integer code.
 */
package com.example.android.utility

enum class ORDER_TYPE(val value: Int) {
    SITE(0),
    STATE(1),
    DEADLINE(2),
    DISTANCE(3)
}
