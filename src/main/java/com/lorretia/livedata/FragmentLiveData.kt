package com.lorretia.livedata

import androidx.fragment.app.Fragment

/**
 * Holds a fragment paired with a string for observers.
 * Every way into the treasure screen first calls hide, reset or showHomeFragment, and the treasure
 * screen calls notifyScreenClosed when it goes; a minigame round pairs hide with show. In between,
 * routes are held, so no other screen replaces the one on top while back is disabled there.
 */
class FragmentLiveData: LiveDataHolder<Pair<Fragment, String>>() {
    private var hidden = false
    private var held: Pair<Fragment, String>? = null

    override fun update(data: Pair<Fragment, String>) {
        if (hidden) held = data else super.update(data)
    }

    fun hide() { hidden = true }

    fun show() {
        hidden = false
        held?.let { held = null; super.update(it) }
    }

    fun notifyScreenClosed() = show()

    fun reset() = hide()

    fun showHomeFragment() = hide()
}
