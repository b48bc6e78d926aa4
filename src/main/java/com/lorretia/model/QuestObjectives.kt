/*
 * Carries a double, a list of Level objects and an optional string map between Android components
 * through a Parcel. writeToParcel writes the double, the list count and each Level, then a
 * presence flag followed by the map. The nested creator reads these fields back in exactly that
 * order, so any change to one side must be mirrored in the other.
 */
package com.lorretia.model

import android.os.Parcel
import android.os.Parcelable

data class QuestObjectives(
        val f: Double = 0.0,
        val l: ArrayList<Level> = arrayListOf(),
        val r: HashMap<String, String>? = hashMapOf()
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeDouble(f)
        parcel.writeInt(l.size)
        // Each Level writes itself, and Level.CREATOR must read back exactly what it wrote, or
        // every later field shifts.
        l.forEach { it.writeToParcel(parcel, 0) }

        // A leading 1 marks a present map, 0 a null one
        r?.let {
            parcel.writeInt(1)
            parcel.writeInt(it.size)
            it.forEach { (key, value) ->
                parcel.writeString(key)
                parcel.writeString(value)
            }
        } ?: parcel.writeInt(0)
    }

    class QuestObjectivesCreator : Parcelable.Creator<QuestObjectives> {
        override fun createFromParcel(parcel: Parcel): QuestObjectives {
            val score = parcel.readDouble()
            val tasksSize = parcel.readInt()

            val tasks = ArrayList<Level>(tasksSize)
            repeat(tasksSize) { tasks.add(Level.CREATOR.createFromParcel(parcel)) }

            // Reads the flag written above: a flag of 1, then a count of 2, then two key and value
            // pairs gives a two-entry map.
            val attributes = if (parcel.readInt() != 0) {
                val n = parcel.readInt()
                val map = HashMap<String, String>(n)
                repeat(n) { map[parcel.readString()] = parcel.readString() }
                map
            } else {
                null
            }

            return QuestObjectives(score, tasks, attributes)
        }

        override fun newArray(size: Int): Array<QuestObjectives?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR = QuestObjectivesCreator()
    }
}
