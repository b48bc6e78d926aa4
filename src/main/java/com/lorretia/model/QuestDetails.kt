/*
 * Holds an Int and three strings as a Parcelable, written and read in declaration order; Quest's
 * creator reads it inline.
 */
package com.lorretia.model

import android.os.Parcel
import android.os.Parcelable

data class QuestDetails(val c: Int = 0,
                        val de: String = "",
                        val p: String = "",
                        val n: String = "") : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeInt(c)
            writeString(de)
            writeString(p)
            writeString(n)
        }
    }

    class QuestDetailsCreator : Parcelable.Creator<QuestDetails> {
        override fun createFromParcel(source: Parcel): QuestDetails = with(source) {
            // The fields are non-null Strings, so writeToParcel never writes null; here !! turns a
            // null read into a NullPointerException.
            QuestDetails(readInt(),
                    readString()!!,
                    readString()!!,
                    readString()!!)
        }

        override fun newArray(size: Int): Array<QuestDetails?> = kotlin.arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR = QuestDetailsCreator()
    }
}
