package com.example.android.utility

//builds the (task name, geo object name) pair

object TaskNamePair: (String, String) -> Pair<String, String> {
    override fun invoke(task_name: String, geo_object_name: String): Pair<String, String> {
        return task_name to geo_object_name
    }
}
