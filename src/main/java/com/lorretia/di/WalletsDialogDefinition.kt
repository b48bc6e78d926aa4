/*
 * Defines a Koin definition lambda that builds a WalletsDialog, resolving both arguments by type.
 */
package com.lorretia.di

import com.lorretia.wallets.WalletsDialog
import org.koin.core.definition.Definition

val WalletsDialogDefinition: Definition<WalletsDialog> = {
    WalletsDialog(get(), get())
}
