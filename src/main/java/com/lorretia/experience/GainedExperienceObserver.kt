/*
 * A nullable Int holder that ExperienceObservers pushes gained experience into through update.
 */
package com.lorretia.experience

import com.lorretia.livedata.LiveDataHolder

class GainedExperienceObserver : LiveDataHolder<Int?>()
