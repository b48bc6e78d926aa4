package app.ext

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Context
import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Patterns
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.core.content.ContextCompat
import androidx.core.view.doOnLayout
import androidx.transition.Transition
import androidx.transition.TransitionListenerAdapter
import com.google.firebase.storage.FirebaseStorage
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import io.phoneum.kit.customview.ScaleButton
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread

// The app's shared view and format helpers. Files that import them under another name use an
// import alias (`import app.ext.setOnClick as onClick`).

fun View.findView(@IdRes id: Int): View = findViewById(id)
fun View.findImageView(@IdRes id: Int): ImageView = findViewById(id)
fun View.findTextView(@IdRes id: Int): TextView = findViewById(id)
fun View.findButton(@IdRes id: Int): Button = findViewById(id)
fun View.findScaleButton(@IdRes id: Int): ScaleButton = findViewById(id)

/** Runs [block] with the clicked view on every click. */
fun View.setOnClick(block: (View) -> Unit) = setOnClickListener { block(it) }

fun View.disableClick() { isClickable = false }

/** Ignores clicks for [ms], then takes them again. */
fun View.disableClickFor(ms: Long) {
    isEnabled = false
    runDelayed(ms) { isEnabled = true }
}

/** Scales the view down while a finger presses it (clickable views only). */
fun View.addScaleEffect() = setOnTouchListener { v, event ->
    when (event.actionMasked) {
        MotionEvent.ACTION_DOWN -> if (v.isClickable) v.animate().scaleX(PRESSED_SCALE).scaleY(PRESSED_SCALE).setDuration(100L)
        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> v.animate().scaleX(1f).scaleY(1f).setDuration(100L)
    }
    false
}

private const val PRESSED_SCALE = 0.9f

/** Sets the button's background, then runs [setup] at once (callers bind their click there). */
fun View.setupButton(@DrawableRes res: Int, setup: () -> Unit) {
    setBackgroundRes(res)
    setup()
}

/** -1 (an unset attribute) leaves the background as it is. */
fun View.setBackgroundRes(@DrawableRes res: Int) {
    if (res != -1) setBackgroundResource(res)
}

/** Sets the drawable; [onLoaded] gets the view's width and height once it is laid out with it. */
fun ImageView.loadImage(@DrawableRes res: Int, onLoaded: ((Int, Int) -> Unit)? = null) {
    if (res != -1) setImageResource(res)
    if (onLoaded != null) doOnLayout { onLoaded(it.width, it.height) }
}

/** Shows the image stored at [path] in Firebase Storage, or the placeholder when there is none. */
fun ImageView.loadFromFirebase(path: String?) {
    if (path.isNullOrEmpty()) return setImageResource(PLACEHOLDER)
    FirebaseStorage.getInstance().reference.child(path).downloadUrl
        .addOnSuccessListener { uri ->
            thread {
                val bitmap = runCatching { URL(uri.toString()).openStream().use { BitmapFactory.decodeStream(it) } }.getOrNull()
                post { if (bitmap != null) setImageBitmap(bitmap) else setImageResource(PLACEHOLDER) }
            }
        }
        .addOnFailureListener { setImageResource(PLACEHOLDER) }
}

private const val PLACEHOLDER = android.R.drawable.ic_menu_gallery

fun TextView.setDrawableStartRes(@DrawableRes res: Int) = setCompoundDrawablesRelativeWithIntrinsicBounds(res, 0, 0, 0)

fun Context.getColorCompat(@ColorRes id: Int): Int = ContextCompat.getColor(this, id)

fun View.visible(show: Boolean = true) { visibility = if (show) View.VISIBLE else View.GONE }
fun View.invisible() { visibility = View.INVISIBLE }
fun View.gone() { visibility = View.GONE }

fun View.fadeIn(duration: Long = 300L) {
    alpha = 0f
    visibility = View.VISIBLE
    animate().alpha(1f).setDuration(duration)
}

fun View.fadeOut(duration: Long = 300L) {
    animate().alpha(0f).setDuration(duration).withEndAction {
        visibility = View.INVISIBLE
        alpha = 1f
    }
}

/** Starts and returns an endless grow-and-shrink animation. */
fun View.pulseAnimator(duration: Long): ObjectAnimator = ObjectAnimator.ofPropertyValuesHolder(
    this, PropertyValuesHolder.ofFloat(View.SCALE_X, 1.1f), PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.1f)
).apply {
    this.duration = duration
    repeatCount = ObjectAnimator.INFINITE
    repeatMode = ObjectAnimator.REVERSE
    start()
}

/** Passes the view's width, the distance its drawer slides, once the view is laid out. */
fun View.setSlideListener(listener: (Int) -> Unit) = doOnLayout { listener(it.width) }

/** Runs [block] on the main thread after [ms]. */
fun runDelayed(ms: Long, block: () -> Unit) {
    Handler(Looper.getMainLooper()).postDelayed({ block() }, ms)
}

/** Runs [block] once when the transition starts, or at once when there is no transition. */
infix fun Transition?.onTransitionStart(block: (Transition?) -> Unit) = onTransition(true, block)

/** Runs [block] once when the transition ends, or at once when there is no transition. */
infix fun Transition?.onTransitionEnd(block: (Transition?) -> Unit) = onTransition(false, block)

private fun Transition?.onTransition(start: Boolean, block: (Transition?) -> Unit) {
    val owner = this ?: return block(null)
    owner.addListener(object : TransitionListenerAdapter() {
        override fun onTransitionStart(transition: Transition) { if (start) fire(transition) }
        override fun onTransitionEnd(transition: Transition) { if (!start) fire(transition) }
        private fun fire(transition: Transition) {
            owner.removeListener(this)
            transition.removeListener(this)
            block(transition)
        }
    })
}

@Suppress("DEPRECATION")
fun isNetworkAvailable(context: Context?): Boolean =
    (context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.activeNetworkInfo?.isConnected == true

@Suppress("DEPRECATION")
fun vibrate(vibrator: Vibrator) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        vibrator.vibrate(VibrationEffect.createOneShot(50L, VibrationEffect.DEFAULT_AMPLITUDE))
    } else {
        vibrator.vibrate(50L)
    }
}

fun MediaPlayer.mute() = setVolume(0f, 0f)
fun MediaPlayer.unmute() = setVolume(1f, 1f)

/** Started once and stopped before the end (a player never started or played to the end is not). */
fun MediaPlayer.isPaused(): Boolean = !isPlaying && currentPosition in 1 until duration

fun Int.formatXp(): String = "$this XP"
fun Int.formatChestCount(): String = "$this Chests"

fun Long.formatDate(pattern: String): String = SimpleDateFormat(pattern, Locale.getDefault()).format(Date(this))

/** Milliseconds as hours:minutes:seconds, e.g. 3723000 → "01:02:03". */
fun Long.formatDuration(): String =
    String.format(Locale.US, "%02d:%02d:%02d", this / 3_600_000, this / 60_000 % 60, this / 1000 % 60)

fun Double.roundTo2(): Double = Math.round(this * 100) / 100.0

/** Without trailing zeros, e.g. 2.50 → "2.5", 3.0 → "3". */
fun Double.toFormattedString(): String = toBigDecimal().stripTrailingZeros().toPlainString()

fun CharSequence?.isValidEmail(): Boolean = !isNullOrEmpty() && Patterns.EMAIL_ADDRESS.matcher(this).matches()

/** Null when the text is not JSON of that shape. */
fun <T> String.parseJson(type: Class<T>): T? = try {
    Gson().fromJson(this, type)
} catch (e: JsonSyntaxException) {
    null
}
