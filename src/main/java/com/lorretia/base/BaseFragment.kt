/*
 * Base fragment that inflates the layout its subclass names in layoutId and hands teardown to
 * releaseViews. It also opens other fragments on top of the container with a slide transition and
 * a back-stack entry, and keeps at most one of its own toasts on screen.
 */
package com.lorretia.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import androidx.transition.Slide
import androidx.transition.Transition

abstract class BaseFragment : Fragment() {

    /**
     * Holds the last toast this fragment showed, so that toast can be cancelled before the next
     * one appears.
     */
    private var currentToast: Toast? = null

    /**
     * Adds the fragment on top of the container, so the current fragment stays below it. The tag
     * names both the fragment and its back-stack entry, so Back pops it. Nothing happens if there
     * is no activity, the activity is finishing, or fragmentManager is null.
     */
    protected fun replaceFragment(fragment: Fragment, tag: String) {
        activity?.let {
            if (!it.isFinishing) {
                val fm = fragmentManager
                if (fm != null) {
                    val transition: Transition = Slide()
                    transition.setInterpolator(FastOutSlowInInterpolator())
                    fragment.enterTransition = transition
                    fragment.exitTransition = transition
                    val ft = fm.beginTransaction()
                    ft.add(com.lorretia.R.id.container, fragment, tag)
                    ft.addToBackStack(tag)
                    ft.commit()
                }
            }
        }
    }

    /**
     * A null resource id shows nothing; otherwise the id is resolved to a string and shown by the
     * String overload.
     */
    protected fun showToast(messageResId: Int?, duration: Int = Toast.LENGTH_SHORT) {
        if (messageResId != null) {
            showToast(getString(messageResId), duration)
        }
    }

    fun showToast(message: String?, duration: Int = Toast.LENGTH_SHORT) {
        if (message != null) {
            // Cancelling the previous toast first means a quick series of calls shows only the
            // newest message instead of queueing them.
            currentToast?.cancel()
            currentToast = Toast.makeText(context, message, duration)
            currentToast?.show()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(layoutId, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        releaseViews()
    }

    abstract val layoutId: Int
    open fun releaseViews() {}
}
