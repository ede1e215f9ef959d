/*
 * Reply input kinds, each paired with a fixed integer code.
 */
package com.example.android.utility

enum class REPLY_TYPE(val value: Int) {
    PICTURE(1),
    TEXT(2),
    SPINNER(3),
    CHECK_BOX(4),
    RADIO(5),
    QUERY(6),
    COUNTER(7),
    DATEPICKER(8)
}
