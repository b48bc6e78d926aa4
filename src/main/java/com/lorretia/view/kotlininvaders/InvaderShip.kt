/*
 * Models one invader: its rectangle, speed, direction and alive flag. The constructor places it by
 * row and column and increments a counter shared by every instance; move slides it each frame,
 * turnAndDescend reverses and lowers it, and shouldShoot rolls odds that depend on how many
 * invaders remain.
 */
package com.lorretia.view.kotlininvaders

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.RectF
import com.lorretia.R
import java.util.Random

class InvaderShip(context: Context, row: Int, column: Int, screenX: Int, screenY: Int) {

    var width = screenX / 35f
    var height = screenY / 35f
    val gap = screenX / 45
    var bounds: RectF
    var speed = 110f
    private val directionLeft = 1
    private val directionRight = 2
    private var direction = directionRight
    var alive: Boolean = true

    init {
        // Example: column 2, width 20, gap 16 gives left 2*(20+16) = 72; rows are spaced
        // width+gap/4 below a 100-pixel top offset.
        bounds = RectF(column * (width + gap), row * (width + gap / 4) + 100, column * (width + gap) + width, 100 + row * (width + gap / 4) + height)
        sprite = BitmapFactory.decodeResource(context.resources, R.drawable.invader1)
        // The second frame is decoded and scaled, but not kept
        BitmapFactory.decodeResource(context.resources, R.drawable.invader2)
        sprite = Bitmap.createScaledBitmap(sprite!!, width.toInt(), height.toInt(), false)
        Bitmap.createScaledBitmap(sprite!!, width.toInt(), height.toInt(), false)
        invaderCount++
    }

    companion object {
        var sprite:Bitmap? = null
        var invaderCount = 0
    }

    fun turnAndDescend(level:Int) {
        direction = if (direction == directionLeft) {
            directionRight
        } else {
            directionLeft
        }
        bounds.top += height
        bounds.bottom += height
        // Level 1 multiplies speed by 1.15, so 110 becomes 126.5; this compounds on every turn.
        speed *= (level.toFloat() / 20 + 1.1f)
    }

    fun shouldShoot(playerHeight:Float, playerWidth:Float, level:Int):Boolean {
        val r = Random()
        if ((playerWidth+playerHeight) > bounds.left && (playerWidth+playerHeight) < bounds.left + width) {
            // Smaller invaderCount makes a zero roll likelier, and a higher level divides the roll
            // down, raising the odds further.
            if (r.nextInt(invaderCount * 100 ) / level == 0) return true
            return r.nextInt(invaderCount * 150) == 0
        }
        if (playerHeight > bounds.left && playerHeight < bounds.left + width) {
            if (r.nextInt(invaderCount * 100 ) / level == 0) return true
            return r.nextInt(invaderCount * 150) == 0
        }
        return r.nextInt(invaderCount * 150) == 0
    }

    fun move(fps:Long) {
        if (direction == directionLeft) {
            // Speed is per second, so 110 at 55 fps moves 2 pixels per frame.
            bounds.left -= (speed / fps)
        }
        if (direction == directionRight) {
            bounds.left += (speed / fps)
        }
        bounds.right = bounds.left + width
    }
}
