/*
 * Holds a quest built from a flag, a QuestDetails, two ids, a QuestObjectives and an Int, and
 * makes it Parcelable by nesting its parts. writeToParcel passes the same parcel to each nested
 * writeToParcel. The creator reads each part back with its nested CREATOR at the same position, so
 * the nested write and read orders must stay matched.
 */
package com.lorretia.model

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.database.Exclude

// id and localId are kept out of database serialization
data class Quest(val v: Boolean = false,
                 val d: QuestDetails = QuestDetails(),
                 @Exclude var id: String? = "",
                 @Exclude var localId: String? = "",
                 val o: QuestObjectives = QuestObjectives(),
                 val t: Int = 0) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeInt(if (v) 1 else 0)
            // Nested data is written inline with no length or type marker, so the reader depends
            // only on position.
            d.writeToParcel(this, 0)
            writeString(id)
            writeString(localId)
            o.writeToParcel(this, 0)
            writeInt(t)
        }
    }

    class QuestCreator : Parcelable.Creator<Quest> {
        override fun createFromParcel(source: Parcel) = with(source) {
            Quest(readInt() != 0,
                    QuestDetails.CREATOR.createFromParcel(this),
                    readString(),
                    readString(),
                    QuestObjectives.CREATOR.createFromParcel(this),
                    readInt())
        }

        override fun newArray(size: Int): Array<Quest?> = kotlin.arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR = QuestCreator()
    }
}
