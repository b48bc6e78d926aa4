/*
 * Models one shelter brick as a fixed rectangle derived from its row, column and shelter slot and
 * from the screen size, together with an alive flag. The flag starts true and can be changed
 * through setAlive.
 */
package com.lorretia.view.kotlininvaders

import android.graphics.RectF

class ShelterBrick(
    row: Int,
    column: Int,
    slot: Int,
    screenWidth: Int,
    screenHeight: Int
) {
    /**
     * Bricks start alive; a hit calls setAlive(false).
     */
    private var alive = true

    /**
     * Integer division: a width of 1080 gives a padding of 6, and after the 1-unit margin on each
     * side the brick is 4 units wide.
     */
    private val padding = screenWidth / 180

    /**
     * A height of 2000 gives 25, so a brick spans 23 units after the margins.
     */
    private val invaderHeight = screenHeight / 80
    private val margin = 1
    private val invaderWidth = screenWidth / 12f

    /**
     * Shelter rows start at 80% of the screen height, for example at 1600 on a 2000-unit screen.
     */
    private val startHeight = screenHeight - (screenHeight / 10f * 2f)

    // Horizontal position: grid cell plus spacing on both sides of the slot
    val bounds = RectF(
        column * padding + margin + invaderWidth * slot + invaderWidth + invaderWidth * slot,
        row * invaderHeight + margin + startHeight,
        column * padding + padding - margin + invaderWidth * slot + invaderWidth + invaderWidth * slot,
        row * invaderHeight + invaderHeight - margin + startHeight
    )

    val isAlive: Boolean
        get() = alive

    fun setAlive(value: Boolean) {
        alive = value
    }

}
