/*
 * Keeps one bullet's rectangle and its flight state. fire places the bullet at the shooter and
 * starts it only if it is not already moving. Each frame, move then shifts it up or down by speed
 * divided by the frame rate.
 */
package com.lorretia.view.kotlininvaders

import android.graphics.RectF

class Bullet(
    screenHeight: Int,
    private val speed: Float = 550f,
    heightFactor: Float = 20f
) {

    val bounds = RectF()

    /**
     * upDirection is 0 and downDirection is 1; move treats any heading other than 0 as down,
     * including the initial -1.
     */
    var upDirection = 0
        private set
    val downDirection = 1

    private var direction = -1

    private val width = 5
    private var height: Float = screenHeight / heightFactor

    private var moving = false

    val isMoving: Boolean
        get() = moving

    fun setMoving(value: Boolean) {
        moving = value
    }

    fun fire(shooterX: Float, shooterY: Float, heading: Int): Boolean {
        val isReadyToFire = !moving
        if (isReadyToFire) {
            bounds.left = shooterX
            bounds.right = shooterX + width
            bounds.top = shooterY
            bounds.bottom = shooterY + height
            direction = heading
            moving = true

            return true
        }

        return false
    }

    /**
     * The step is speed / fps per call; with the default 550 and fps 50, the bullet moves 11
     * units, and bottom is re-derived afterwards so the height stays constant.
     */
    fun move(fps: Long) {
        if (direction == upDirection) {
            bounds.top -= speed / fps
        } else {
            bounds.top += speed / fps
        }

        bounds.bottom = bounds.top + height
    }

}
