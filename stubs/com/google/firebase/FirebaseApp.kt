// Stand-in for FirebaseApp: Firebase is not served here.
package com.google.firebase

import android.content.Context

class FirebaseApp {

    companion object {
        fun initializeApp(context: Context): FirebaseApp? {
            return FirebaseApp()
        }
    }
}
