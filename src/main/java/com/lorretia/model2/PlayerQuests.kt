/*
 * Wraps a mutable map from string keys to PlayerQuest, empty by default.
 */
package com.lorretia.model2

import com.lorretia.model.PlayerQuest

data class PlayerQuests(
    val p: HashMap<String, PlayerQuest> = hashMapOf()
)
