/*
 * Integer codes for cache state: 1 means cached, 2 means not cached.
 */
package com.example.android.utility

enum class CACHE(val value: Int) {
    CACHED(1),
    NOT_CACHED(2),
}
