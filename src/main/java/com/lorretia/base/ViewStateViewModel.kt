package com.lorretia.base

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.lorretia.state.ViewState

/**
 * Base view model that publishes [ViewState] updates through LiveData.
 */
open class ViewStateViewModel : ViewModel() {

    private val mutableState: MutableLiveData<ViewState> =  MutableLiveData()

    val state: LiveData<ViewState> get() = mutableState

    /**
     * Subclasses publish here, while observers only get the read-only LiveData from state.
     */
    protected fun updateState(value: ViewState)  {
        mutableState.value = value
    }
}
