/*
 * Answer record with an optional picture string and a mutable cache value.
 */
package com.example.android.model

data class PictureGivenAnswer(
    val answer_id: String,
    val tof_id: Int,
    var cache: Int,
    val picture: String?
): SerializableAnswerBMSB
