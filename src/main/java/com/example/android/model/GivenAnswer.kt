/*
 * Answer record that can travel between Android components as a Parcelable. The parcel constructor
 * and writeToParcel must handle fields in the same order (String, Int, Int, String), or values
 * land in the wrong properties.
 */
package com.example.android.model

import android.os.Parcel
import android.os.Parcelable

data class GivenAnswer(
    val answer_id : String,
    val tof_id : Int,
    var cache : Int,
    val text : String?
) : Parcelable, SerializableAnswer {
    /**
     * Throws if the parcel holds null where answer_id was written.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(answer_id)
        parcel.writeInt(tof_id)
        parcel.writeInt(cache)
        parcel.writeString(text)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<GivenAnswer> {
        override fun createFromParcel(parcel: Parcel): GivenAnswer {
            return GivenAnswer(parcel)
        }

        override fun newArray(size: Int): Array<GivenAnswer?> {
            return arrayOfNulls(size)
        }
    }
}
