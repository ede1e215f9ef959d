/*
 * Carries one answer row between components as a Parcelable. writeToParcel writes the four fields
 * in declaration order, and the Parcel constructor, reached through CREATOR, reads them back in
 * that same order.
 */
package com.example.android.model

import android.os.Parcel
import android.os.Parcelable

/**
 * One row of the answer table, in its column order: classParser builds it by position.
 */
data class AnswerBSMS(
    val answer_id: String,
    val question_id: String,
    val text: String,
    val go_to: String?
) : Parcelable {
    /**
     * Reads must match the write order exactly. The three !! throw if a non-null field was written
     * as null, while go_to stays nullable.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(answer_id)
        parcel.writeString(question_id)
        parcel.writeString(text)
        parcel.writeString(go_to)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AnswerBSMS> {
        override fun createFromParcel(parcel: Parcel): AnswerBSMS {
            return AnswerBSMS(parcel)
        }

        override fun newArray(size: Int): Array<AnswerBSMS?> {
            return arrayOfNulls(size)
        }
    }
}
