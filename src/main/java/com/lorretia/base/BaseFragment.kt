package com.lorretia.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import d.v.n_2
import d.v.o_2

/**
 * Inflates the layout chosen by the subclass and calls releaseViews when the view is destroyed.
 */
abstract class BaseFragment : Fragment() {

    private var currentToast: Toast? = null

    /**
     * Does nothing when there is no activity, the activity is finishing, or there is no fragment
     * manager.
     */
    protected fun replaceFragment(fragment: Fragment, tag: String) {
        activity?.let {
            if (!it.isFinishing) {
                val fm = fragmentManager
                if (fm != null) {
                    val transition: o_2 = n_2()
                    transition.e0(d.m.a.a.b())
                    // The same transition instance serves as both enter and exit transition.
                    fragment.enterTransition = transition
                    fragment.exitTransition = transition
                    val ft = fm.b()
                    ft.b(com.lorretia.R.id.container, fragment, tag)
                    ft.f(tag)
                    ft.h()
                }
            }
        }
    }

    protected fun showToast(messageResId: Int?, duration: Int = Toast.LENGTH_SHORT) {
        if (messageResId != null) {
            showToast(getString(messageResId), duration)
        }
    }

    /**
     * Null text shows nothing. A new toast cancels the one this fragment is still showing, so
     * messages do not queue.
     */
    fun showToast(message: String?, duration: Int = Toast.LENGTH_SHORT) {
        if (message != null) {
            currentToast?.cancel()
            currentToast = Toast.makeText(context, message, duration)
            currentToast?.show()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(getLayoutId(), container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        releaseViews()
    }

    abstract fun getLayoutId(): Int
    abstract fun releaseViews()
}
