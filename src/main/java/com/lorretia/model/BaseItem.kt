/*
 * Abstract item with mutable a, p and t; subclasses compute an Int through a QuestResultResolver.
 */
package com.lorretia.model

import com.lorretia.quest.result.QuestResultResolver

abstract class BaseItem(
    var a: Int = 0,
    var p: Double = 0.0,
    var t: ItemType? = null
) {
    abstract fun type(resolver: QuestResultResolver): Int
}
