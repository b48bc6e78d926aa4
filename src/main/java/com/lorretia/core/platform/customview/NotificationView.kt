/*
 * Banner that slides in vertically by offsetY, shows an icon picked by quest type, and slides back
 * out three seconds later. Its background loads through NotificationTranslator, and a click
 * listener is set on the whole view. Construction pulls FragmentLiveData from the Koin scope named
 * mainScope, so that scope must exist before the view is inflated.
 */
package com.lorretia.core.platform.customview

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import app.ext.loadImage
import app.ext.runDelayed
import app.ext.setOnClick as setClickListener
import com.lorretia.R
import com.lorretia.livedata.FragmentLiveData
import kotlinx.android.synthetic.main.view_notification.view.*
import org.koin.core.KoinComponent

class NotificationView(context: Context, attrs: AttributeSet?) :
    ConstraintLayout(context, attrs), KoinComponent {

    private val scope = getKoin().getScope("mainScope")

    private val fragmentLiveData = scope.get<FragmentLiveData>(FragmentLiveData::class, null, null)

    /**
     * Distance in pixels moved on show. slideOut moves by its negative, so the two moves cancel
     * out.
     */
    var offsetY = -1F

    init {
        LayoutInflater.from(context).inflate(R.layout.view_notification, this, true)
        image_notification_background.loadImage(
            R.drawable.background_quest_ready,
            NotificationTranslator(this)
        )
        // Setting a listener makes the view clickable, so taps on the banner are consumed here.
        setClickListener(NoOpClickListener)
    }

    private fun slideOut() {
        // The view's animator keeps its listener between animations. Clearing it stops this
        // slide-out from firing the slide-in's end callback, which would slide out again.
        animate().translationYBy(-offsetY).setListener(null)
    }

    fun showNotification(questType: Int) {
        // Other quest types keep whatever icon was shown before.
        when (questType) {
            5 -> image_icon.loadImage(R.drawable.ic_chest_opened_new)
            6 -> image_icon.loadImage(R.drawable.shovel)
            7 -> image_icon.loadImage(R.drawable.video_button)
            8 -> image_icon.loadImage(R.drawable.button_earn)
            9 -> image_icon.loadImage(R.drawable.playership)
            10 -> image_icon.loadImage(R.drawable.asteroid)
            11 -> image_icon.loadImage(R.drawable.button_chest)
        }

        // Slide in, then slide back out after a delay
        animate().translationYBy(offsetY).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator?) {
                // The wait starts when the slide-in ends, so the banner stays fully shown for 3000
                // ms.
                runDelayed(3000) {
                    slideOut()
                }
            }
        })
    }
}
