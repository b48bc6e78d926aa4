/*
 * Holds the player ship's scaled bitmap and on-screen rectangle, and slides it horizontally once
 * per frame. Direction 1 moves it left and 2 moves it right. Any other value leaves it in place,
 * and it stops at either screen edge.
 */
package com.lorretia.view.kotlininvaders

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.RectF
import com.lorretia.R

class PlayerShip(context: Context, private val screenWidth: Int, screenHeight: Int) {
    var bitmap: Bitmap =
        BitmapFactory.decodeResource(context.resources, R.drawable.playership)
        private set
    val width: Float
    val bounds: RectF
    private val height: Float
    private val speed = 450f
    var direction = 0

    fun move(fps: Long) {
        // The step is speed divided by frame rate, so travel per second stays near 450 whatever
        // the fps; at 60 fps each call moves 7.5 pixels. The edge checks use the position before
        // the step, so one step can cross slightly past an edge.
        if (direction == 1 && bounds.left > 0) bounds.left -= speed / fps else if (direction == 2 && bounds.left < screenWidth - width) bounds.left += speed / fps
        // Recomputing right from left keeps the rectangle exactly width wide after every move.
        bounds.right = bounds.left + width
    }

    init {
        // The ship is a twentieth of the screen width and a tenth of its height; a 1080x1920
        // screen gives 54x192.
        width = screenWidth / 20f
        height = screenHeight / 10f
        bitmap =
            Bitmap.createScaledBitmap(bitmap, width.toInt(), height.toInt(), false)
        val left = screenWidth / 2f
        val top = screenHeight.toFloat() - height
        val right = screenWidth / 2 + width
        val bottom = screenHeight.toFloat()
        bounds = RectF(left, top, right, bottom)
    }
}
