package com.lorretia.view.kotlininvaders

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Point
import android.graphics.RectF
import android.os.Looper
import android.util.Log
import android.view.MotionEvent
import android.view.SurfaceView
import com.lorretia.R
import com.lorretia.audio.BattleAudioPlayer
import org.koin.core.KoinComponent
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

/**
 * run() executes on gameThread while onTouchEvent runs on the UI thread, and both change paused,
 * player and playerBullet.
 */
class InvadersView : SurfaceView, KoinComponent, Runnable {
    // This is our thread
    private val gameThread: Thread
    // A boolean which we will set and unset
    // when the game is running- or not.
    private var paused = true
    // This is how we draw on the Surface
    private var canvas: Canvas = Canvas()
    // This is used by various graphics methods
    private val paint: Paint = Paint()

    // This is the size of the screen in pixels
    private val screenSize: Point
    private var backgroundOptions = BitmapFactory.Options()
    private var leftOptions = BitmapFactory.Options()
    private var rightOptions = BitmapFactory.Options()
    private var fireOptions = BitmapFactory.Options()

    private val mainScope: Scope

    /**
     * The images are decoded on first use, which happens in draw() on the game thread.
     */
    private val bgImage by lazy { BitmapFactory.decodeResource(resources,R.drawable.background_battle, backgroundOptions ) }
    private val buttonLeft by lazy { BitmapFactory.decodeResource(resources, R.drawable.move_left, leftOptions)  }
    private val buttonRight by lazy { BitmapFactory.decodeResource(resources, R.drawable.move_right, rightOptions) }
    private val buttonShoot by lazy { BitmapFactory.decodeResource(resources, R.drawable.button_fire, fireOptions) }
    private val buttonClose by lazy { BitmapFactory.decodeResource(resources, R.drawable.button_close) }
    private val soundPlayer: BattleAudioPlayer

    // This is an instance of our new class
    private var player: PlayerShip
    // These will hold our bullet instances
    private var playerBullet: Bullet
    private val enemyBullets: ArrayList<Bullet>
    /**
     * enemyBullets is used as a ring of this size, and nextShooter is the next slot to try.
     */
    private val bulletCount = 10
    private var nextShooter = 0
    private val invaders: ArrayList<InvaderShip>
    private val barriers = ArrayList<ShelterBrick>()
    private var invaderTotal = 0
    // Lives
    private var lives = 3
    // Users pref's file
    private val preferences: SharedPreferences
    // Player crystals
    private var crystals = 50

    private var level = 1
    // The score
    private var highScore = 0
    // Number of barrier bricks created
    private var brickCount = 0
    // Some variables to help with screen messages
    private var message = ""
    private var messageWidth = 0f
    private var startLabel = "START"

    /**
     * Flipped every blinkInterval ms by toggleBlink, only while unpaused.
     */
    private var altFrame = false
    private var blinkInterval: Long = 1000
    private var lastBlinkTime: Long = System.currentTimeMillis()

    // When we initialize (call new()) on gameView
    // This special constructor method runs
    constructor(context: Context, size: Point) : super(context) {
        // Store the screen size passed in as a parameter
        screenSize = size

        // Initialize the player's bullet
        playerBullet = Bullet(screenSize.y, 1200f, 40f)

        enemyBullets = ArrayList()

        // The audio player comes from the shared Koin scope "mainScope", which is created if it
        // does not exist yet.
        mainScope = getKoin().getOrCreateScope("mainScope", named("scope:main"))
        soundPlayer = mainScope.get()

        // Started once in start(); a Thread cannot be started a second time.
        gameThread = Thread(this)

        // Initialize the player
        player = PlayerShip(context, screenSize.x, screenSize.y)

        // Initialize the invaders list
        invaders = ArrayList()

        // Load the preferences
        preferences = context.getSharedPreferences("Invaders", Context.MODE_PRIVATE)

        // Initialize the high score
        highScore = preferences.getInt("highScore", 0)
    }



    /**
     * Always allocates a new bitmap. The source is centred and then scaled about the centre. For
     * 320 to 160 the scale is 0.5 about (80,80), and drawing at (-80,-80) maps onto (0,0) to
     * (160,160).
     */
    private fun scaleBitmap(bitmap: Bitmap, newWidth: Int, newHeight: Int): Bitmap {
        // Create a new output bitmap to draw the transformed image on
        val scaledBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888)

        // Calculate the scaling factors
        val scaleWidth = newWidth.toFloat() / bitmap.width
        val scaleHeight = newHeight.toFloat() / bitmap.height

        // Calculate the position of the source bitmap to be scaled
        val px = newWidth / 2f
        val py = newHeight / 2f

        // Set up the transformation matrix
        val matrix = Matrix()
        matrix.setScale(scaleWidth, scaleHeight, px, py)

        // Apply the transformation to the canvas
        val canvas = Canvas(scaledBitmap)
        canvas.setMatrix(matrix)

        // Draw the bitmap using the transformation matrix
        canvas.drawBitmap(bitmap, px - bitmap.width / 2, py - bitmap.height / 2, Paint(Paint.FILTER_BITMAP_FLAG))

        return scaledBitmap
    }

    /**
     * Every image is rescaled into a new bitmap on each frame.
     */
    private fun draw() {
        // Make sure our drawing surface is valid or the game will crash
        if (holder.surface.isValid) {
            // Lock the canvas ready to draw
            canvas = holder.lockCanvas()

            // Draw the background color
            canvas.drawColor(Color.argb(255, 0, 0, 0))

            // Choose the brush color for drawing
            paint.color = Color.argb(255, 0, 0, 255)

            // Draw the backgound image
            val background = scaleBitmap(bgImage, screenSize.x, screenSize.y)
            canvas.drawBitmap(background, 0f, 0f, paint)

            // Left
            val leftButImg = scaleBitmap(buttonLeft, 160, 160)
            // Move buttons sit in the bottom 200 px and fire buttons 450 px up, on both edges.
            canvas.drawBitmap(leftButImg, 0f,  (screenSize.y-200).toFloat(), paint)
            // Right
            val rightButImg = scaleBitmap(buttonRight, 160, 160)
            canvas.drawBitmap(rightButImg, (screenSize.x-160).toFloat(),  (screenSize.y-200).toFloat(), paint)
            // Fire Button Left
            val fireButlImg = scaleBitmap(buttonShoot, 160, 160)
            canvas.drawBitmap(fireButlImg, 0f,  (screenSize.y-450).toFloat(), paint)
            // Fire Button Right
            val fireButrImg = scaleBitmap(buttonShoot, 160, 160)
            canvas.drawBitmap(fireButrImg, (screenSize.x-160).toFloat(),  (screenSize.y-450).toFloat(), paint)
            // Close Button
            val closeButImg = scaleBitmap(buttonClose, 100, 100)
            canvas.drawBitmap(closeButImg, (screenSize.x-120).toFloat(), 20f, paint)


            canvas.drawBitmap(
                player.bitmap,
                player.bounds.left,
                player.bounds.top,
                paint
            )

            // Draw the invaders
            for (invader in invaders) {
                // Both branches draw the same shared sprite, so altFrame has no visible effect.
                if (invader.alive) {
                    if (altFrame) {
                        canvas.drawBitmap(InvaderShip.sprite!!, invader.bounds.left, invader.bounds.top, paint)
                    } else {
                        canvas.drawBitmap(InvaderShip.sprite!!, invader.bounds.left, invader.bounds.top, paint)
                    }
                }
            }
            // Draw the barriers
            for (barrier in barriers) {
                if (barrier.isAlive) {
                    // Bricks and bullets are drawn as rectangles in the current paint colour,
                    // which is blue.
                    canvas.drawRect(barrier.bounds, paint)
                }
            }
            // Draw the player's bullet if active
            if (playerBullet.isMoving) {
                canvas.drawRect(playerBullet.bounds, paint)
            }
            // Draw the invaders bullets if active
            for (bullet in enemyBullets) {
                if (bullet.isMoving) {
                    canvas.drawRect(bullet.bounds, paint)
                }
            }
            // Draw the score and remaining lives
            // Change the brush color
            paint.color = Color.argb(255, 255, 255, 255)
            paint.textSize = 70f
            canvas.drawText(
                "Crystals Left: $crystals Lifes: $lives",
                20f,
                75f,  // Score
                paint
            )
            // Draw the message

            messageWidth = paint.measureText(message)
            // message and startLabel are drawn centred at the same spot; startLabel is cleared on
            // the first touch.
            val startLabelWidth = paint.measureText(startLabel)

            canvas.drawText(
                message,
                (screenSize.x/2 - messageWidth/2).toFloat(),
                (screenSize.y/2).toFloat(),
                paint
            )

            canvas.drawText(
                startLabel,
                (screenSize.x/2 - startLabelWidth/2).toFloat(),
                (screenSize.y/2).toFloat(),
                paint
            )

            // Draw everything to the screen
            holder.unlockCanvasAndPost(canvas)
            // Called after every frame that is posted, not only once.
            soundPlayer.playMainBattle()
        }
    }

    private fun toggleBlink() {
        lastBlinkTime = System.currentTimeMillis()
        altFrame = !altFrame
    }

    /**
     * Appends without clearing, so the lists must already be empty: 50 invaders, 210 bricks and 10
     * bullets.
     */
    private fun createWave() {
        // Reset the invader counters
        InvaderShip.invaderCount = 0
        invaderTotal = 0
        for (column in 0..9) {
            for (row in 0..4) {
                invaders.add(InvaderShip(context, row, column, screenSize.x, screenSize.y))
                invaderTotal++
            }
        }

        brickCount = 0

        for (column in 0..5) {
            for (row in 0..6) {
                for (shelter in 0..4) {
                    barriers.add(
                        ShelterBrick(
                            shelter, row, column,
                            screenSize.x, screenSize.y
                        )
                    )
                    brickCount++
                }
            }
        }

        // Initialize the invaders bullets
        for (i in 0 until bulletCount) {
            enemyBullets.add(Bullet(screenSize.y))
        }
    }
    private fun update(fps: Long) {
        player.move(fps)
        var bumped = false
        var lost = false
        // Move the invaders
        for (invader in invaders) {
            if (invader.alive) {
                invader.move(fps)
                // The first argument is the player's left edge, so inside shouldShoot the sum of
                // the two arguments is the player's right edge.
                if (invader.shouldShoot(player.bounds.left, player.width, level)) {
                    // The ring slot advances only when fire() returns true, and it wraps at
                    // bulletCount.
                    if (enemyBullets[nextShooter].fire(invader.bounds.left + invader.width / 2, invader.bounds.top, playerBullet.downDirection)) {
                        nextShooter++
                        if (nextShooter == bulletCount) {
                            nextShooter = 0
                        }
                    }
                }
                // Only the flag is set here; all invaders turn together after the loop so the
                // formation keeps its shape.
                if (invader.bounds.left > (screenSize.x - invader.width) || invader.bounds.left < 0)
                    bumped = true
            }
        }
        // Update the players bullet
        if (playerBullet.isMoving) {
            playerBullet.move(fps)
        }
        // Update all the invaders bullets if active
        for (bullet in enemyBullets) {
            if (bullet.isMoving) {
                bullet.move(fps)
            }
        }

        // Did an invader bump into the edge of the screen
        if (bumped) {
            // Move all the invaders down and change direction
            for (invader in invaders) {
                // Dead invaders also turn and speed up, but only live ones can cause a loss by
                // landing.
                invader.turnAndDescend(level)
                // Have the invaders landed
                if (invader.bounds.bottom >= screenSize.y && invader.alive) {
                    lost = true
                }
            }
        }
        // Has the player's bullet hit the top of the screen
        if (playerBullet.bounds.bottom < 0) {
            playerBullet.setMoving(false)
        }
        // Has an invaders bullet hit the bottom of the screen
        for (bullet in enemyBullets) {
            if (bullet.bounds.top > screenSize.y) {
                bullet.setMoving(false)
            }
        }
        // Has the player's bullet hit an invader
        if (playerBullet.isMoving) {
            for (invader in invaders) {
                if (invader.alive) {
                    // break: one bullet kills at most one invader.
                    if (RectF.intersects(playerBullet.bounds, invader.bounds)) {
                        invader.alive = false
                        playerBullet.setMoving(false)
                        InvaderShip.invaderCount--
                        // Update the crystals and the high score
                        crystals --
                        if (crystals > highScore) {
                            highScore = crystals
                        }
                        if (InvaderShip.invaderCount == 0) {
                            paused = true
                            invaders.clear()
                            barriers.clear()
                            enemyBullets.clear()
                            if (level == 1) {

                                // Looper.prepare throws if this thread already has a Looper, so
                                // only one end-of-game path may run per game thread.
                                Looper.prepare()

                                // crystals starts at 50 and drops by one per kill, so this is the
                                // kill count, e.g. 50 after a full wave.
                                val killCount = 50 - crystals
                                (context as KotlinInvadersActivity).startLevel(killCount)

                                soundPlayer.stopMainBattle()
                                message = "Loading..."
                                soundPlayer.playCompleteLevel()

                            }
                            else {
                                // Only levels other than 1 continue here; level 1 hands control to
                                // the activity instead.
                                createWave()
                                level ++
                            }
                        }
                        break
                    }
                }
            }
        }
        // Has an alien bullet hit a shelter brick
        for (bullet in enemyBullets) {
            if (bullet.isMoving) {
                for (rect in barriers) {
                    if (rect.isAlive) {
                        // There is no break, so one bullet removes every live brick it overlaps in
                        // this frame.
                        if (RectF.intersects(bullet.bounds, rect.bounds)) {
                            bullet.setMoving(false)
                            rect.setAlive(false)
                        }
                    }
                }
            }
        }
        // Has a player bullet hit a shelter brick
        if (playerBullet.isMoving) {
            for (rect in barriers) {
                if (rect.isAlive) {
                    if (RectF.intersects(playerBullet.bounds, rect.bounds)) {
                        playerBullet.setMoving(false)
                        rect.setAlive(false)
                    }
                }
            }
        }

        // Has an invaders bullet hit the player ship
        for (bullet in enemyBullets) {
            if (bullet.isMoving) {
                // Every hit costs a life; the loop stops only when lives reach 0.
                if (RectF.intersects(player.bounds, bullet.bounds)) {
                    bullet.setMoving(false)
                    lives--
                    soundPlayer.playDestroyShip()
                    if (lives == 0) {
                        lost = true
                        break
                    }
                }
            }
        }

        // launch the next level
        if (lost) {

            // Same hand-off as clearing level 1, used when the invaders land or the lives run out.
            Looper.prepare()
            paused = true
            invaders.clear()
            barriers.clear()
            enemyBullets.clear()

            val killCount = 50 - crystals
            (context as KotlinInvadersActivity).startLevel(killCount)

            soundPlayer.stopMainBattle()
            message = "Loading..."
            soundPlayer.playCompleteLevel()
        }
    }

    fun quit(){
        soundPlayer.stopMainBattle()
        // Ends the while loop in run(); join then waits for the current frame to finish.
        playing = false
        try {
            // Stop the thread
            gameThread.join()
        } catch (e: InterruptedException) {
            Log.e("Error:", "joining thread")
        }
        // Save the high score.
        // Initialize the editor ready
        val preferences = context.getSharedPreferences("Invaders", Context.MODE_PRIVATE)
        val highScoreFromPreference = preferences.getInt("highScore", 0)
        // Has the player beaten the last high score
        if (highScore > highScoreFromPreference) {
            val editor = preferences.edit()
            editor.putInt("highScore", highScore)
            editor.apply()
        }
        (context as Activity).finish()
    }
    // Create the first wave and start our thread.
    fun start() {
        // Set the playing flag
        playing = true
        createWave()
        // Start our thread
        gameThread.start()
    }



    @Volatile
    var playing: Boolean = false

    override fun onTouchEvent(motionEvent: MotionEvent): Boolean {
        // ACTION_MASK removes the pointer index, so a second finger's POINTER_DOWN is handled like
        // DOWN.
        when (motionEvent.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_DOWN -> {
                paused = false
                startLabel = ""
                // Move left or right
                if (motionEvent.y > screenSize.y - screenSize.y/4 && motionEvent.y > screenSize.y - 200){
                    if (motionEvent.x > screenSize.x / 2) {
                        // The right half sets 2 and the left half sets 1; 0 stops the ship.
                        player.direction = 2
                    } else {
                        player.direction = 1
                    }
                }
                // Fire when the touch is above the movement area
                // and below the top bar
                if (  motionEvent.y < screenSize.y - (screenSize.y/4)  && motionEvent.y > 120) {
                    if (
                        playerBullet.fire(
                            player.bounds.left + player.width / 2f,
                            player.bounds.top,
                            playerBullet.upDirection
                        )
                        ) {
                        // Shot fired
                        player.direction = 0
                        soundPlayer.playFire()
                    }
                }
            }
            MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_UP ->{
                // Stop moving when the finger is lifted
                player.direction = 0
                // Close Button pressed
                if ( motionEvent.y < 120 &&  motionEvent.x > screenSize.x - 140){
                    // message is non-empty only after "Loading..." has been set at the end of the
                    // game.
                    if (message.isNotEmpty()) {
                        (context as KotlinInvadersActivity).showAdIfReady()
                        (context as Activity).finish()
                    } else {
                        (context as Activity).onBackPressed()
                    }
                }
            }
            // Sliding behaves like a new press, so a held finger keeps firing whenever the bullet
            // is free.
            MotionEvent.ACTION_MOVE -> {
                paused = false
                startLabel = ""
                // Move left or right
                if (motionEvent.y > screenSize.y - screenSize.y/4 && motionEvent.y > screenSize.y - 200){
                    if (motionEvent.x > screenSize.x / 2) {
                        player.direction = 2
                    } else {
                        player.direction = 1
                    }
                }
                // Fire when the touch is above the movement area
                // and below the top bar
                if (motionEvent.y < screenSize.y - (screenSize.y/4)  && motionEvent.y > 120) {
                    if (playerBullet.fire(
                            player.bounds.left + player.width / 2f,
                            player.bounds.top,playerBullet.upDirection)
                        ) {
                        // Shot fired
                        player.direction = 0
                        soundPlayer.playFire()
                    }
                }

            }
        }
        return true
    }

    override fun run() {
        // This variable tracks the game frame rate
        var fps: Long = 0
        while (playing) {
            // Capture the current time in milliseconds in startFrameTime
            val startFrameTime = System.currentTimeMillis()
            // Update the frame
            if (!paused) {
                // While paused, the view keeps drawing but nothing moves; each update uses the
                // previous frame's fps.
                update(fps)
            }
            draw()
            // Calculate the time this frame took to execute
            val timeThisFrame = System.currentTimeMillis() - startFrameTime
            // Check to see if this is non-zero
            // Not 0 to prevent dividing by zero
            if (timeThisFrame >= 1) {
                // Integer division, e.g. a 16 ms frame gives 62 fps.
                fps = 1000 / timeThisFrame
            }
            if (!paused) {
                if ((startFrameTime - lastBlinkTime) > blinkInterval) {
                    toggleBlink()
                }
            }
        }
    }
}
