/*
 * A LiveDataHolder specialised to a list of ChestReward values.
 */
package com.lorretia.shovel.observer

import com.lorretia.livedata.LiveDataHolder
import com.lorretia.model.ChestReward
import java.util.ArrayList

class BuryGoldObserver : LiveDataHolder<ArrayList<ChestReward>>()
