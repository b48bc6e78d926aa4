// Control of the Firebase/Unity stand-ins in stubs/ (not a library class): seed from JSON, read back, reset.
package com.google.firebase

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Store
import com.google.firebase.functions.FirebaseFunctions
import com.google.gson.JsonParser
import com.unity3d.services.monetization.UnityMonetization
import java.io.File

object StandIn {
    /**
     * Loads a JSON object into the database tree (replacing it). Two top-level keys are taken out first:
     * "functions" {name: answer} registers each callable's fixed answer; "auth" {uid, email?, displayName?} sets the
     * local account the sign-in screen signs in.
     */
    @JvmStatic fun seed(json: String) {
        val root = JsonParser.parseString(json).asJsonObject
        root.remove("functions")?.asJsonObject?.entrySet()?.forEach { (name, answer) -> FirebaseFunctions.register(name) { answer } }
        root.remove("auth")?.asJsonObject?.let { auth ->
            fun text(key: String) = auth.get(key)?.takeUnless { it.isJsonNull }?.asString
            FirebaseAuth.setLocalUser(text("uid")!!, text("email"), text("displayName"))
        }
        FirebaseDatabase.getInstance().reference.setValue(root)
    }

    @JvmStatic fun seedFile(path: String) = seed(File(path).readText())

    /** The value at a database path as getValue() gives it (HashMap/ArrayList/Long/Double/String/Boolean or null). */
    @JvmStatic fun valueAt(path: String): Any? = Store.export(Store.at(Store.read(FirebaseDatabase.getInstance().reference), Store.segments(path)))

    /** Empty database without listeners, no callable registered or recorded, signed out, ads not initialized. */
    @JvmStatic fun reset() {
        Store.clear()
        FirebaseFunctions.reset()
        FirebaseAuth.reset()
        UnityMonetization.reset()
    }
}
