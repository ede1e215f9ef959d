/*
 * Declares a class with no members, so it has no state or behaviour.
 */
package com.example.android.adapter_and_holder

class NumberPickerAdapter {
}
