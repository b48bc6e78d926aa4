/*
 * Registers one shared RootBeer instance built from the Android context given to Koin at startup.
 */
package com.lorretia.di

import com.scottyab.rootbeer.RootBeer
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module

object RootBeerModule : (Module) -> Unit {
    override fun invoke(module: Module) {
        module.single {
            RootBeer(androidContext())
        }
    }
}
