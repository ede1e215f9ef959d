package com.example.android.fragment

/** Callback per impostare i filtri per la bottom sheet fragment */
interface SetFilterInterface {

    /**
     * Receives three filter checkbox states, then three ordering flags.
     */
    fun setFilters(
        filter1: Boolean,
        filter3: Boolean,
        filter4: Boolean,
        orderState: Boolean,
        orderDeadline: Boolean,
        orderDistance: Boolean
    )


}
