/*
 * View model base that takes preferences, database and auth as constructor arguments, stores none
 * of them and adds nothing to ViewStateViewModel.
 */
package com.lorretia.base

import com.lorretia.prefs.AppPreferences
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference

open class SessionViewModel(
    sharedPreferences: AppPreferences,
    database: DatabaseReference,
    auth: FirebaseAuth) : ViewStateViewModel()
{

}
