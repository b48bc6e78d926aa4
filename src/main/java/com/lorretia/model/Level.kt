/*
 * Holds six numeric level fields and makes them Parcelable so they can be passed between Android
 * components. writeToParcel writes the fields in declaration order, and the Creator reads them
 * back in that same order, so both must change together.
 */
package com.lorretia.model

import android.os.Parcel
import android.os.Parcelable

data class Level(val gl: Int = 0,
                 val c: Int = 0,
                 val ch: Int = 0,
                 val xp: Int = 0,
                 val pht: Double = 0.0,
                 val g: Int = 0) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeInt(gl)
            writeInt(c)
            writeInt(ch)
            writeInt(xp)
            writeDouble(pht)
            writeInt(g)
        }
    }

    class Creator : Parcelable.Creator<Level> {
        /**
         * Reads follow the write order: four ints, a double, then an int.
         */
        override fun createFromParcel(source: Parcel) = with(source) {
            Level(readInt(),
                    readInt(),
                    readInt(),
                    readInt(),
                    readDouble(),
                    readInt())
        }

        override fun newArray(size: Int): Array<Level?> = kotlin.arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR = Creator()
    }
}
