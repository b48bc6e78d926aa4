package io.phoneum.kit.customview

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatButton
import app.ext.addScaleEffect

/**
 * The app's text button: it takes no theme button style (layouts and callers set its background),
 * centres its text unless the layout sets a gravity, and scales down while pressed.
 */
class ScaleButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatButton(context, attrs, defStyleAttr) {

    init {
        if (attrs?.getAttributeValue(ANDROID_NS, "gravity") == null) gravity = Gravity.CENTER
        addScaleEffect()
    }

    private companion object {
        const val ANDROID_NS = "http://schemas.android.com/apk/res/android"
    }
}
