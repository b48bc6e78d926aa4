/*
 * Lifecycle-aware holder for a CryptoWallet list, with no added behaviour.
 */
package com.lorretia.livedata

import com.lorretia.model.CryptoWallet

class ItemListLiveData: LiveDataHolder<List<CryptoWallet>>()
