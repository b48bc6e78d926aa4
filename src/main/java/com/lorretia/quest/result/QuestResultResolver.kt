/*
 * Declares one contract that maps a TypedReward to an Int result.
 */
package com.lorretia.quest.result

import com.lorretia.model.TypedReward

interface QuestResultResolver {
  fun resolve(result: TypedReward): Int
}
