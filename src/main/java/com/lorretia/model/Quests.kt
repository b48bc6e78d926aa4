/*
 * Groups three string-keyed Quest maps, each empty by default.
 */
package com.lorretia.model

data class Quests(
        val k: HashMap<String, Quest> = hashMapOf(),
        val p: HashMap<String, Quest> = hashMapOf(),
        val m: HashMap<String, Quest> = hashMapOf()
)
