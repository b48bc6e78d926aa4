/*
 * Wraps one MutableLiveData that subclasses fill and screens observe per lifecycle. Values arrive
 * ready through update or as Firebase snapshots that the protected helpers deserialize first;
 * every path sets the same live value, so observers get only the latest one.
 */
package com.lorretia.livedata

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.google.firebase.database.DataSnapshot

abstract class LiveDataHolder<T> {
    private val liveData: MutableLiveData<T> = MutableLiveData()

    @Suppress("UNCHECKED_CAST")
    protected inline fun <reified T> getJavaClass(): Class<T> = T::class.java;

    open fun observe(lifecycleOwner: LifecycleOwner, observer: Observer<T>){
        liveData.observe(lifecycleOwner, observer)
    }

    open fun update(data: T){
        liveData.value = data
    }

    @Suppress("UNCHECKED_CAST")
    protected fun update(dataSnapshot: DataSnapshot, javaClass: Class<T>){
        liveData.value = dataSnapshot.getValue(javaClass) as T
    }

    /**
     * Children that deserialize to null are skipped, so three children with one unreadable child
     * yield a two-item list.
     */
    protected fun <K> updateArray(dataSnapshot: DataSnapshot, javaClass: Class<K>) {
        val desList = arrayListOf<K>()
        dataSnapshot.children.forEach {
            val des = it.getValue(javaClass)
            if (des != null) {
                desList.add(des)
            }
        }
        liveData.value = desList as T
    }

    protected fun <K> updateParseList(data: T){
        liveData.value = data
    }
}
