/*
 * Lifecycle-aware holder for a single String, with no added behaviour.
 */
package com.lorretia.livedata

class StringLiveData: LiveDataHolder<String>()
