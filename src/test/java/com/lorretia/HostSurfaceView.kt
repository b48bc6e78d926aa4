package com.lorretia

import android.graphics.Canvas
import android.graphics.PixelFormat
import android.media.ImageReader
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSurfaceView

/**
 * Host setup, not app code: Robolectric's SurfaceView holder has no Surface, so a game that draws
 * on one stops at its first frame. This holder hands on a Surface of the display's size, as a
 * device's window would, and a posted frame waits for the display's next refresh at 60 Hz, so the
 * game's own thread runs at a device's frame rate. Named in robolectric.properties.
 */
@Implements(SurfaceView::class)
class HostSurfaceView : ShadowSurfaceView() {
    private val windowSurface by lazy {
        val display = realView.resources.displayMetrics
        ImageReader.newInstance(display.widthPixels, display.heightPixels, PixelFormat.RGBA_8888, 2).surface
    }

    private val windowHolder: SurfaceHolder = object : SurfaceHolder by fakeSurfaceHolder {
        override fun getSurface(): Surface = windowSurface
        override fun lockCanvas(): Canvas = windowSurface.lockCanvas(null)
        override fun unlockCanvasAndPost(canvas: Canvas) {
            windowSurface.unlockCanvasAndPost(canvas)
            Thread.sleep(1000L / 60)
        }
    }

    @Implementation
    override fun getHolder(): SurfaceHolder = windowHolder
}
