package com.example.android.utility

//builds the (culture name, culture type name) pair

object CulturePair: (String, String) -> Pair<String, String> {

    override fun invoke(c_name: String, ct_name: String): Pair<String, String> {
        return c_name to ct_name
    }
}
