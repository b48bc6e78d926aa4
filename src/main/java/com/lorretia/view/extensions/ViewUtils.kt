/*
 * Finds a view by id and casts it to StatView, throwing when none is found or it is another type.
 */
package com.lorretia.view.extensions

import android.view.View
import com.lorretia.core.platform.customview.StatView

fun View.findStatView(resId: Int) = findViewById<View>(resId) as StatView
