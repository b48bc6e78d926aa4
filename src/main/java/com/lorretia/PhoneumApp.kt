/*
 * Sets up the application process: on creation it starts Koin dependency injection with the app
 * context, properties from the assets file and the definitions modules, and it supplies a default
 * WorkManager configuration for on-demand initialization.
 */
package com.lorretia

import androidx.multidex.MultiDexApplication
import androidx.work.Configuration
import com.lorretia.di.definitions
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidFileProperties
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.startKoin

class PhoneumApp : MultiDexApplication(), Configuration.Provider {

    /** WorkManager starts on first use with this configuration, where no initializer provider has run. */
    override fun getWorkManagerConfiguration() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()

        initDi()
    }

    /**
     * startKoin can run only once per process, so this call belongs in onCreate, which runs once
     * for the application instance.
     */
    private fun initDi() = startKoin {
        printLogger()
        androidContext(this@PhoneumApp)
        androidFileProperties()
        modules(definitions)
        androidLogger()
    }
}
