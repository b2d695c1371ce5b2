/*
 * Stand-in for Firebase's FirebaseApp (com.google.firebase:firebase-common): Google's servers,
 * which the real Firebase talks to, can't be reached here. It only keeps the application context
 * for the stand-in of FirebaseInstanceId.
 */
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val applicationContext: Context) {

    companion object {
        private var instance: FirebaseApp? = null

        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp = FirebaseApp(context.applicationContext).also { instance = it }

        @JvmStatic
        fun getInstance(): FirebaseApp = instance ?: throw IllegalStateException("FirebaseApp is not initialized")
    }
}
