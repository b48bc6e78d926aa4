package com.lorretia.base

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.lorretia.state.ViewState

/**
 * Base view model that publishes [ViewState] updates through LiveData.
 */
open class ViewStateViewModel : ViewModel() {

    private val state: MutableLiveData<ViewState> =  MutableLiveData()

    fun getState() : LiveData<ViewState> {
        return state
    }

    /**
     * Subclasses publish here, while observers only get the read-only LiveData from getState.
     */
    protected fun updateState(value: ViewState)  {
        state.j(value)
    }
}
