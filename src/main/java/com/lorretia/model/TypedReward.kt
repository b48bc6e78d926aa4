/*
 * Hands itself to the given QuestResultResolver, so the resolver, not this class, picks the type
 * code.
 */
package com.lorretia.model

import com.lorretia.quest.result.QuestResultResolver

class TypedReward(
        quantity: Int = 0,
        val x: Long? = 0
) : BaseItem(quantity) {

    override fun type(resolver: QuestResultResolver): Int {
        return resolver.resolve(this)
    }
}
