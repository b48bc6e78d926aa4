/*
 * Parcelable reward holding a Number and two strings, written to a Parcel and read back in the
 * same field order.
 */
package com.lorretia.model

import android.os.Parcel
import android.os.Parcelable

data class ChestReward(
    val a: Number = 0,
    val i: String = "",
    val n: String = ""
) : Parcelable {

    class ChestRewardCreator : Parcelable.Creator<ChestReward> {
        /**
         * Reads a, i, n in the same order writeToParcel writes them; the !! throws if a null
         * string is read.
         */
        override fun createFromParcel(parcel: Parcel) = ChestReward(
            parcel.readSerializable() as Number,
            parcel.readString()!!,
            parcel.readString()!!,
        )

        override fun newArray(size: Int) = arrayOfNulls<ChestReward>(size)
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Number has no dedicated Parcel method, so it goes through Java serialization, which
        // keeps the concrete subclass such as Int or Double.
        dest.writeSerializable(a)
        dest.writeString(i)
        dest.writeString(n)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ChestReward> = ChestRewardCreator()
    }
}
