/*
 * Integer codes for geo object shapes: 1 is a polygon, 2 is a point.
 */
package com.example.android.utility

enum class GEO_OBJECT_TYPE(val value: Int) {
    POLYGON(1),
    POINT(2),
}
