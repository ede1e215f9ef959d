/*
 * Carries a question and its given answers through Android Parcels. writeToParcel writes the id,
 * text, reply type and answer list in that order, and the Parcel constructor reads them back in
 * exactly the same order, so both must change together.
 */
package com.example.android.model

import android.os.Parcel
import android.os.Parcelable

data class QuestionAnsweredExtended(
    val id_q: String,
    val text: String,
    val reply_type: Int,
    val givenAnswers: List<GivenAnswer>
): Parcelable {
    /**
     * The non-null assertions throw if the parcel yields a null string or list.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt(),
        parcel.createTypedArrayList(GivenAnswer.CREATOR)!!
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

    companion object CREATOR : Parcelable.Creator<QuestionAnsweredExtended> {
        override fun createFromParcel(parcel: Parcel): QuestionAnsweredExtended {
            return QuestionAnsweredExtended(parcel)
        }

        override fun newArray(size: Int): Array<QuestionAnsweredExtended?> {
            return arrayOfNulls(size)
        }
    }

}
