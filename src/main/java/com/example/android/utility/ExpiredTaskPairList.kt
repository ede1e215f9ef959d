package com.example.android.utility

//builds the (togo_id, timestamp_end) pair used when checking for expired tasks

object ExpiredTaskPairList: (Int, String) -> Pair<Int, String> {
    override fun invoke(togo_id: Int, timestamp_end: String): Pair<Int, String> {
        return togo_id to timestamp_end
    }
}
