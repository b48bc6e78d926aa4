/*
 * A LiveDataHolder of Boolean that ShovelObserver writes through updateState.
 */
package com.lorretia.shovel.observer

import com.lorretia.livedata.LiveDataHolder

class StateObserver : LiveDataHolder<Boolean>()
