package com.lorretia.di

import com.lorretia.livedata.FragmentLiveData
import com.lorretia.livedata.ItemListLiveData
import com.lorretia.livedata.StringLiveData
import com.lorretia.quests.QuestStateObserver
import org.koin.dsl.ScopeSet

// Holders shared, one per open scope, by every screen that takes them from "scope:main".
val MainScopeMembersDefinition: ScopeSet.() -> Unit = {
    scoped { QuestStateObserver() }
}

val MainScopeExtrasDefinition: ScopeSet.() -> Unit = {
    scoped { FragmentLiveData() }
}

// The wallet list and the scanned address, shared by the wallet dialogs and the QR scanner.
val WalletsScopeDefinition: ScopeSet.() -> Unit = {
    scoped { ItemListLiveData() }
}

val WalletsScopeExtrasDefinition: ScopeSet.() -> Unit = {
    scoped { StringLiveData() }
}
