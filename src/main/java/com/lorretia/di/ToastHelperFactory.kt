/*
 * Builds a ToastHelper from the Android context registered with Koin; resolution throws if no
 * androidContext was set up.
 */
package com.lorretia.di

import com.lorretia.core.helper.ToastHelper
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object ToastHelperFactory {

    fun create(id: Scope, params: DefinitionParameters): ToastHelper {
        return ToastHelper(id.androidContext())
    }
}
