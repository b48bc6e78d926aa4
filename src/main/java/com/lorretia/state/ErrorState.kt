/*
 * Failure state that carries a throwable, a string resource id, or both.
 */
package com.lorretia.state

data class ErrorState(val error: Throwable? = null, val messageResId: Int? = null) : ViewState()
