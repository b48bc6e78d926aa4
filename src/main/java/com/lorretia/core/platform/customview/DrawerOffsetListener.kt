/*
 * Moves the drawer sideways by the given offset and binds click handlers on its background image
 * and its open button. Each handler calls slideBy or slideBackBy with the offset captured at the
 * latest call, then flips opened.
 */
package com.lorretia.core.platform.customview

import app.ext.addScaleEffect
import app.ext.setOnClick as setOnScaleClickListener
import kotlinx.android.synthetic.main.view_items_drawer.view.*

internal class DrawerOffsetListener(
    private val drawer: ItemsDrawerView
) : (Int) -> Unit {

    override fun invoke(offset: Int) { onDrawerOffsetChanged(offset) }

    fun onDrawerOffsetChanged(offset: Int) {
        drawer.translationX = offset.toFloat()
        drawer.image_background.setOnScaleClickListener {
            // The branch reads opened before it is flipped, so an open drawer takes slideBy.
            if (drawer.opened) {
                drawer.slideBy(offset)
            } else {
                drawer.slideBackBy(offset)
            }
            drawer.opened = !drawer.opened
        }
        drawer.button_open.apply {
            // addScaleEffect runs on every offset change, not just once.
            addScaleEffect()
            setOnScaleClickListener {
                if (drawer.opened) {
                    drawer.slideBy(offset)
                } else {
                    drawer.slideBackBy(offset)
                }
                drawer.opened = !drawer.opened
            }
        }
    }
}
