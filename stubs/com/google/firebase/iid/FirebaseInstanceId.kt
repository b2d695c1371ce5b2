/*
 * Stand-in for Firebase's FirebaseInstanceId (com.google.firebase:firebase-iid), which gets its
 * token from Google's servers; they can't be reached here. The token is made on the device the
 * first time and kept, so it stays the same across starts, as the real one does.
 */
package com.google.firebase.iid

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.UUID

class FirebaseInstanceId private constructor(private val app: FirebaseApp) {

    val instanceId: Task<InstanceIdResult>
        get() {
            val preferences = app.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            val token = preferences.getString(TOKEN_KEY, null)
                    ?: UUID.randomUUID().toString().also { preferences.edit().putString(TOKEN_KEY, it).apply() }
            // The task is already complete; the real one finishes only after reaching the servers.
            return Tasks.forResult(InstanceIdResult(token))
        }

    companion object {
        const val PREFERENCES_NAME = "com.google.firebase.iid"
        const val TOKEN_KEY = "token"

        @JvmStatic
        fun getInstance() = FirebaseInstanceId(FirebaseApp.getInstance())
    }
}

class InstanceIdResult(val token: String)
