/*
 * Same shape as PictureGivenAnswer, but keyed by togo_id instead of tof_id.
 */
package com.example.android.model

data class PictureGivenAnswerBMSB(
    val answer_id: String,
    val togo_id: Int,
    var cache: Int,
    val picture: String?
): SerializableAnswerBMSB
