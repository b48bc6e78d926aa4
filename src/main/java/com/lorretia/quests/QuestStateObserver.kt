package com.lorretia.quests

import com.lorretia.livedata.LiveDataHolder

/**
 * A LiveDataHolder carrying a Boolean and Int pair, with no added behaviour.
 */
class QuestStateObserver: LiveDataHolder<Pair<Boolean, Int>>()
