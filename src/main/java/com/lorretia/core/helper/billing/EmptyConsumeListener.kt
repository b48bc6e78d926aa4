/*
 * ConsumeListener with an empty success; subclasses supply only onError.
 */
package com.lorretia.core.helper.billing

abstract class EmptyConsumeListener : ConsumeListener {

    override fun onSuccess() { }

}
