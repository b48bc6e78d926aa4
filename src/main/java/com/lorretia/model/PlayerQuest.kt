/*
 * Holds quest fields as a Parcelable whose writeToParcel and creator must agree slot by slot. Each
 * nullable Int is written as a presence flag, followed by the value only when it is present.
 * Booleans are written as 1 or 0.
 */
package com.lorretia.model

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.database.Exclude

// id and localId are kept out of database serialization
data class PlayerQuest(val ca: Boolean = false,
                       val g: Int? = null,
                       @Exclude var id: String? = "",
                       @Exclude var localId: String? = "",
                       val p: Int? = null,
                       val q: Boolean = false,
                       val s: Int = 0,
                       val c: Int = 0,
                       val t: Int? = null) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeInt(if (ca) 1 else 0)
            // A null g takes one slot (flag 0), while a set g takes two (flag 1, then the value);
            // the reader checks the flag before deciding whether to read a value.
            if (g != null) {
                writeInt(1)
                writeInt(g)
            } else {
                writeInt(0)
            }
            writeString(id)
            writeString(localId)
            if (p != null) {
                writeInt(1)
                writeInt(p)
            } else {
                writeInt(0)
            }
            writeInt(if (q) 1 else 0)
            writeInt(s)
            writeInt(c)
            if (t != null) {
                writeInt(1)
                writeInt(t)
            } else {
                writeInt(0)
            }
        }
    }

    class PlayerQuestCreator : Parcelable.Creator<PlayerQuest> {
        override fun createFromParcel(source: Parcel) = with(source) {
            // Kotlin evaluates the arguments left to right, which matches the write order; for
            // example, flag 0 for g makes g null, and the next read is id.
            PlayerQuest(readInt() != 0,
                    if (readInt() != 0) readInt() else null,
                    readString(),
                    readString(),
                    if (readInt() != 0) readInt() else null,
                    readInt() != 0,
                    readInt(),
                    readInt(),
                    if (readInt() != 0) readInt() else null)
        }

        override fun newArray(size: Int): Array<PlayerQuest?> = kotlin.arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR = PlayerQuestCreator()
    }
}
