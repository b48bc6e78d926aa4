/*
 * Maps an experience total to a level using the ascending thresholds in userLevels, where level n
 * starts at userLevels[n - 1]. levelIndex finds the band the xp falls in, and getLevel turns it
 * into a 1-based level. getLevelInfo adds the band's start and width for progress display. The top
 * level has no upper bound and gets a width of 1.
 */
package com.lorretia.core.helper

class UserExperienceTable {

    data class UserExperience(
            val level: Int,
            val minProgress: Int,
            val maxProgress: Int
    )

    fun getLevel(xp: Long): Int {
        return levelIndex(xp) + 1
    }

    fun getLevelInfo(xp: Long): UserExperience {
        // Example: xp 5000 lies in 3500 to 7999, so the index is 2, level 3, minimum 3500 and
        // width 8000 - 3500 = 4500.
        val level: Int = levelIndex(xp) + 1

        // At level 40 there is no next threshold, so the width is set to userLevels[39] + 1 -
        // userLevels[39], which is 1.
        return if (level == userLevels.size) {
            UserExperience(
                    userLevels.size,
                    userLevels[level - 1],
                    userLevels[level - 1] + 1 - userLevels[level - 1])
        } else {
            UserExperience(
                    level,
                    userLevels[level - 1],
                    userLevels[level] - userLevels[level - 1])
        }
    }

    /**
     * Scans the bands in order and returns i when userLevels[i] <= xp < userLevels[i + 1].
     * Reaching the last index returns it without a check, so xp of 7400000 or more gives index 39.
     */
    private fun levelIndex(xp: Long): Int {
        for (i in userLevels.indices) {
            if (i == userLevels.size - 1) {
                return userLevels.size - 1
            } else if (xp >= userLevels[i] && xp < userLevels[i + 1]) {
                return i
            }
        }

        return 1
    }

    companion object {

        /**
         * Forty thresholds, which must stay ascending for the band search; the value at index i is
         * the xp needed for level i + 1.
         */
        private val userLevels = intArrayOf(
                0,
                1000,
                3500,
                8000,
                15000,
                25000,
                39000,
                57000,
                79000,
                106000,
                139000,
                177000,
                221000,
                271000,
                330000,
                393000,
                470000,
                550000,
                640000,
                750000,
                870000,
                1010000,
                1165000,
                1335000,
                1525000,
                1735000,
                1965000,
                2215000,
                2500000,
                2800000,
                3130000,
                3480000,
                3860000,
                4260000,
                4700000,
                5170000,
                5670000,
                6220000,
                6800000,
                7400000)
    }
}
