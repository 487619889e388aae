/*
 * Sets up the app process: MultiDex is installed when the base context attaches, then onCreate
 * initializes Paper storage and subscribes to the "newsAndUpdates" Firebase topic, initializing
 * Firebase itself and retrying once if the first subscription throws.
 */
package com.telrivio

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.multidex.MultiDex
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import io.paperdb.Paper

class TelriVioApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Paper must be initialized before any Paper storage call is made.
        Paper.init(this)
        setupFirebase()
    }

    private fun setupFirebase() {
        try {
            FirebaseMessaging.getInstance().subscribeToTopic("newsAndUpdates")
        } catch(e: Exception) {
            // Firebase may not be initialized yet: initialize it and retry the subscription
            try {
                FirebaseApp.initializeApp(this)
                FirebaseMessaging.getInstance().subscribeToTopic("newsAndUpdates")
                // Logs the first failure's message even though the retry got this far.
                Log.e(TAG, e.message ?: "Something went wrong while Firebase initialization")
            } catch (e: Exception) {
                Log.e(TAG, e.message ?: "Something went wrong while Firebase initialization")
            }
        }
    }

    companion object {
        private val TAG = TelriVioApp::class.java.simpleName

        var newPicturesVersion: Long = 0L
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }
}
