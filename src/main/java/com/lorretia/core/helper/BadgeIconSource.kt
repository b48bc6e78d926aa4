/*
 * Supplies, as a default method, a new array of the ten badge drawables on each call. Both
 * dropdown adapters index it by row position minus one.
 */
package com.lorretia.core.helper

import com.lorretia.R

interface BadgeIconSource {

    fun getBadgeIcons() = arrayOf(
            R.drawable.patch_hook,
            R.drawable.patch_sword,
            R.drawable.patch_potion,
            R.drawable.patch_rum,
            R.drawable.patch_telescope,
            R.drawable.patch_flag,
            R.drawable.patch_map,
            R.drawable.patch_chest,
            R.drawable.patch_coin,
            R.drawable.patch_ruby)
}
