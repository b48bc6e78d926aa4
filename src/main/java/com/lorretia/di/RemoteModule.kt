/*
 * Registers the remote classes as Koin factories, so each lookup builds a new instance, with
 * constructor arguments resolved by type from the container.
 */
package com.lorretia.di

import com.lorretia.remote.CryptoRepository
import com.lorretia.remote.IapVerifier
import com.lorretia.remote.PlayerRepository
import com.lorretia.remote.ServerTimeFetcher
import org.koin.core.module.Module

object RemoteModule : (Module) -> Unit {
    override fun invoke(module: Module) {
        module.apply {
            factory { IapVerifier() }
            factory { ServerTimeFetcher() }
            factory { PlayerRepository(get(), get(), get()) }
            factory { CryptoRepository(get()) }
        }
    }
}
