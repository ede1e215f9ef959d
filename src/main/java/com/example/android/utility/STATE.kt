package com.example.android.utility

/**
 * States of a task on a geo object, as stored in task_on_geo_object.state. The sync rules compare
 * these values, so a later state has a higher value.
 */
enum class STATE(val value: Int) {
    ENABLED(1),
    TODO(2),
    COMPLETED(3),
    COMPLETED_AND_UPLOADED(4),
    EXPIRED(5)
}
