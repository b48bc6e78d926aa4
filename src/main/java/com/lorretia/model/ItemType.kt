/*
 * Enumerates item kinds, each tied to a fixed integer code from zero to five.
 */
package com.lorretia.model

enum class ItemType(val value: Int) {
    CRYPTO_KEY(0),
    MAGNET(1),
    SHOVEL(2),
    SPIN_BOOST(3),
    LUCKY_CHARM(4),
    QUEST_BOOST(5)
}
