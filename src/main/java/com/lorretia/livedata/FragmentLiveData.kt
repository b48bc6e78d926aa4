package com.lorretia.livedata

import androidx.fragment.app.Fragment

/**
 * Holds a fragment paired with a string for observers.
 */
class FragmentLiveData: LiveDataHolder<Pair<Fragment, String>>()
