/*
 * Registers dialog and helper definitions into a given Koin module, nesting the wallet dialogs
 * under a named scope. The loading helper is one shared instance, while each dialog request builds
 * a new object.
 */
package com.lorretia.di

import com.lorretia.patch.badges.PatchBadgesDialog
import com.lorretia.core.platform.customview.LoadingDialogHelper
import com.lorretia.profile.ProfileDialog
import com.lorretia.settings.SettingsDialog
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.core.qualifier.named

internal object DialogModule {
    @JvmStatic
    fun registerModule(module: Module) {
        module.scope(named("scope:wallets")) { WalletScopeDefinitions.registerDefinitions(this) }

        module.single { LoadingDialogHelper() }
        // Needs an Android context registered with Koin, or resolving this dialog fails.
        module.factory { SettingsDialog(androidContext()) }
        module.factory { ProfileDialog() }
        module.factory { PatchBadgesDialog() }
    }
}
