/*
 * Reports a consume outcome: success, or an optional message resource.
 */
package com.lorretia.core.helper.billing

import androidx.annotation.StringRes

interface ConsumeListener {

    fun onSuccess()

    fun onError(@StringRes messageRes: Int?)

}
