/*
 * Carries a question's id, text, reply type and its given answers between Android components as a
 * Parcelable. writeToParcel writes the four fields and the Parcel constructor reads them back, so
 * both must keep the same order.
 */
package com.example.android.model

import android.os.Parcel
import android.os.Parcelable

data class QuestionAnsweredExtendedBMSM(
    val id_q: String,
    val text: String,
    val reply_type: Int,
    val givenAnswers: List<GivenAnswerBSMS>
): Parcelable {
    /**
     * Reads the fields in the order writeToParcel writes them. A null string or list makes !!
     * throw, and GivenAnswerBSMS's companion rebuilds each list element.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt(),
        parcel.createTypedArrayList(GivenAnswerBSMS)!!
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id_q)
        parcel.writeString(text)
        parcel.writeInt(reply_type)
        parcel.writeTypedList(givenAnswers)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<QuestionAnsweredExtendedBMSM> {
        override fun createFromParcel(parcel: Parcel): QuestionAnsweredExtendedBMSM {
            return QuestionAnsweredExtendedBMSM(parcel)
        }

        override fun newArray(size: Int): Array<QuestionAnsweredExtendedBMSM?> {
            return arrayOfNulls(size)
        }
    }
}
