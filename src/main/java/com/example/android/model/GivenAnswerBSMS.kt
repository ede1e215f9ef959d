/*
 * Parcelable answer record keyed by togo_id. cache is the only mutable field, yet it still counts
 * in data-class equality and hashing.
 */
package com.example.android.model

import android.os.Parcel
import android.os.Parcelable

data class GivenAnswerBSMS (
    val answer_id: String,
    val togo_id: Int,
    var cache : Int,
    val text: String?
): Parcelable, SerializableAnswerBMSB {

    /**
     * Reads back in the exact order writeToParcel writes: answer_id, togo_id, cache, then text;
     * answer_id must not be null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(answer_id)
        parcel.writeInt(togo_id)
        parcel.writeInt(cache)
        parcel.writeString(text)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<GivenAnswerBSMS> {
        override fun createFromParcel(parcel: Parcel): GivenAnswerBSMS {
            return GivenAnswerBSMS(parcel)
        }

        override fun newArray(size: Int): Array<GivenAnswerBSMS?> {
            return arrayOfNulls(size)
        }
    }
}
