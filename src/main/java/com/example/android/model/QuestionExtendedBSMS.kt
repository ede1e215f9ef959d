/*
 * Parcelable question with its task id and a list of AnswerBSMS values. Both parcel methods must
 * keep the order id, text, reply type, task id, list, because Parcel data carries no field names.
 */
package com.example.android.model

import android.os.Parcel
import android.os.Parcelable

data class QuestionExtendedBSMS(
    val id_q: String,
    val text: String,
    val reply_type: Int,
    val task_id: Int,
    val answers: List<AnswerBSMS>
): Parcelable {
    /**
     * Reads a list of AnswerBSMS, using AnswerBSMS's companion to rebuild each element.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readInt(),
        parcel.createTypedArrayList(AnswerBSMS)!!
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

    companion object CREATOR : Parcelable.Creator<QuestionExtendedBSMS> {
        override fun createFromParcel(parcel: Parcel): QuestionExtendedBSMS {
            return QuestionExtendedBSMS(parcel)
        }

        /**
         * Returns an all-null array for Parcel to fill, so size 3 gives three nulls.
         */
        override fun newArray(size: Int): Array<QuestionExtendedBSMS?> {
            return arrayOfNulls(size)
        }
    }
}
