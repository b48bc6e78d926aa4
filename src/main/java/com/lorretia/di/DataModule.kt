/*
 * Builds Koin definitions as stateless objects. Each one implements `Function2<Scope,
 * DefinitionParameters, T>`, so it can be passed wherever a definition lambda is expected. When
 * invoked, each resolves its dependencies from the given scope and builds one new holder; nothing
 * is cached, so whether it acts as a single or a factory depends on where it is registered. The
 * global holders need only a `DatabaseReference`. The player holders and the quest, level and ads
 * observers also need `FirebaseAuth`. The `p2` argument is never read by any of them, so
 * parameters passed along with a `get` call are dropped.
 */
package com.lorretia.di

import com.lorretia.livedata.auth.PlayerEmailLiveData
import com.lorretia.livedata.auth.PlayerFlagLiveData
import com.lorretia.livedata.auth.PlayerStateLiveData
import com.lorretia.livedata.auth.PlayerVeLongLiveData
import com.lorretia.observers.ads.AdsRemainingObservers
import com.lorretia.quests.QuestsObserver
import com.lorretia.experience.LevelObserver
import com.lorretia.livedata.global.GlobalCrPowerLiveData
import com.lorretia.livedata.global.GlobalMcpFlagLiveData
import com.lorretia.livedata.global.GlobalVcpTextLiveData
import com.lorretia.livedata.global.GlobalVcpnTextLiveData
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Data Source holders
 */
object DataModule {

    /**
     * The object holds no state, so the same definition can be registered more than once. Each
     * invoke wraps whatever `DatabaseReference` the scope currently supplies.
     */
    object GlobalVcpnTextLiveDataDefinition : Function2<Scope, DefinitionParameters, GlobalVcpnTextLiveData> {
        override fun invoke(scope: Scope, p2: DefinitionParameters): GlobalVcpnTextLiveData {
            // Only DatabaseReference is resolved; the call throws if no DatabaseReference definition is loaded.
            val database = scope.get<DatabaseReference>()
            return GlobalVcpnTextLiveData(database)
        }
    }
    /**
     * Returns a LevelObserver and needs both DatabaseReference and FirebaseAuth in the scope.
     */
    object LevelObserverDefinition : Function2<Scope, DefinitionParameters, LevelObserver> {
        override fun invoke(scope: Scope, p2: DefinitionParameters): LevelObserver {
            val database = scope.get<DatabaseReference>()
            // `FirebaseAuth` is looked up only after `DatabaseReference` has resolved. If both are
            // missing, the exception names `DatabaseReference`.
            val auth = scope.get<FirebaseAuth>()
            return LevelObserver(database, auth)
        }
    }
    /**
     * This follows the same pattern as the other global holders. A missing `DatabaseReference`
     * binding makes `get` throw, and no holder is created.
     */
    object GlobalMcpFlagLiveDataDefinition : Function2<Scope, DefinitionParameters, GlobalMcpFlagLiveData> {
        override fun invoke(scope: Scope, p2: DefinitionParameters): GlobalMcpFlagLiveData {
            val database = scope.get<DatabaseReference>()
            return GlobalMcpFlagLiveData(database)
        }
    }
    /**
     * Like the other player-bound holders below, this resolves FirebaseAuth as well as DatabaseReference, so
     * both must be registered before first use.
     */
    object PlayerEmailLiveDataDefinition : Function2<Scope, DefinitionParameters, PlayerEmailLiveData> {
        override fun invoke(scope: Scope, p2: DefinitionParameters): PlayerEmailLiveData {
            val database = scope.get<DatabaseReference>()
            val auth = scope.get<FirebaseAuth>()
            return PlayerEmailLiveData(database, auth)
        }
    }
    /**
     * The two dependencies are resolved in the same order as the email holder, so any
     * missing-binding failure looks the same for both.
     */
    object PlayerStateLiveDataDefinition : Function2<Scope, DefinitionParameters, PlayerStateLiveData> {
        override fun invoke(scope: Scope, p2: DefinitionParameters): PlayerStateLiveData {
            val database = scope.get<DatabaseReference>()
            val auth = scope.get<FirebaseAuth>()
            return PlayerStateLiveData(database, auth)
        }
    }
    /**
     * Quests resolve the same `DatabaseReference` and `FirebaseAuth` types as the player holders.
     * Rebinding either type changes quests and player data together.
     */
    object QuestsObserverDefinition : Function2<Scope, DefinitionParameters, QuestsObserver> {
        override fun invoke(scope: Scope, p2: DefinitionParameters): QuestsObserver {
            val database = scope.get<DatabaseReference>()
            val auth = scope.get<FirebaseAuth>()
            return QuestsObserver(database, auth)
        }
    }
    /**
     * The constructor takes the same two arguments as the other player holders. The scope must
     * therefore provide both before this holder is first requested.
     */
    object PlayerFlagLiveDataDefinition : Function2<Scope, DefinitionParameters, PlayerFlagLiveData> {
        override fun invoke(scope: Scope, p2: DefinitionParameters): PlayerFlagLiveData {
            val database = scope.get<DatabaseReference>()
            val auth = scope.get<FirebaseAuth>()
            return PlayerFlagLiveData(database, auth)
        }
    }
    /**
     * This builds its holder from the same dependency pair, with no extra parameters, each time it
     * is invoked.
     */
    object PlayerVeLongLiveDataDefinition : Function2<Scope, DefinitionParameters, PlayerVeLongLiveData> {
        override fun invoke(scope: Scope, p2: DefinitionParameters): PlayerVeLongLiveData {
            val database = scope.get<DatabaseReference>()
            val auth = scope.get<FirebaseAuth>()
            return PlayerVeLongLiveData(database, auth)
        }
    }
    /**
     * Returns AdsRemainingObservers, built from DatabaseReference and FirebaseAuth.
     */
    object AdsRemainingObserversDefinition : Function2<Scope, DefinitionParameters, AdsRemainingObservers> {
        override fun invoke(scope: Scope, p2: DefinitionParameters): AdsRemainingObservers {
            val database = scope.get<DatabaseReference>()
            val auth = scope.get<FirebaseAuth>()
            return AdsRemainingObservers(database, auth)
        }
    }
    /**
     * As with the other global holders, only DatabaseReference is resolved here and FirebaseAuth is not needed.
     */
    object GlobalCrPowerLiveDataDefinition : Function2<Scope, DefinitionParameters, GlobalCrPowerLiveData> {
        override fun invoke(scope: Scope, p2: DefinitionParameters): GlobalCrPowerLiveData {
            val database = scope.get<DatabaseReference>()
            return GlobalCrPowerLiveData(database)
        }
    }
    /**
     * Only the database is needed here, so this can be resolved even where `FirebaseAuth` is not
     * registered.
     */
    object GlobalVcpTextLiveDataDefinition : Function2<Scope, DefinitionParameters, GlobalVcpTextLiveData> {
        override fun invoke(scope: Scope, p2: DefinitionParameters): GlobalVcpTextLiveData {
            val database = scope.get<DatabaseReference>()
            return GlobalVcpTextLiveData(database)
        }
    }

}
