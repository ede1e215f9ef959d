/*
 * Parcelable question that is tied to a task and carries its list of Answer values. The Parcel
 * constructor reads back the five fields in the order writeToParcel writes them.
 */
package com.example.android.model

import android.os.Parcel
import android.os.Parcelable

data class QuestionExtended(
    val id_q: String,
    val text: String,
    val reply_type: Int,
    val task_id: Int,
    val answers: List<Answer>
): Parcelable {
    /**
     * The two readInt calls fill reply_type and then task_id. Swapping either method's order would
     * quietly exchange the two values.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readInt(),
        parcel.createTypedArrayList(Answer)!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id_q)
        parcel.writeString(text)
        parcel.writeInt(reply_type)
        parcel.writeInt(task_id)
        parcel.writeTypedList(answers)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Parcel builds instances through the Parcel constructor.
     */
    companion object CREATOR : Parcelable.Creator<QuestionExtended> {
        override fun createFromParcel(parcel: Parcel): QuestionExtended {
            return QuestionExtended(parcel)
        }

        override fun newArray(size: Int): Array<QuestionExtended?> {
            return arrayOfNulls(size)
        }
    }


}
