/*
 * Adds wallet-related dialog factories to a Koin scope, so each dialog is built fresh per request
 * within that scope.
 */
package com.lorretia.di

import com.lorretia.coindetail.CoinDetailDialog
import com.lorretia.convert.ConvertDialog
import com.lorretia.state.wallet.WithdrawDialog
import com.lorretia.wallets.WalletsDialog
import org.koin.dsl.ScopeSet

internal object WalletScopeDefinitions {
    @JvmStatic
    fun registerDefinitions(scope: ScopeSet) = scope.run {
        factory(definition = WalletsDialogDefinition)
        // Each get() resolves one constructor argument by its declared type through Koin.
        factory { CoinDetailDialog(get(), get(), get(), get()) }
        factory { WithdrawDialog(get(), get(), get(), get(), get(), get(), get()) }
        factory { ConvertDialog(get(), get(), get(), get()) }
    }
}
