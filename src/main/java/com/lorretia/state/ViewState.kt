package com.lorretia.state

/**
 * Base class for states published by view models.
 */
open class ViewState
