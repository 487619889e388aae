/*
 * Receives push messages, and when one carries a pictures_version value it records that value
 * app-wide and broadcasts that new pictures are available. Token refreshes are only logged.
 */
package com.telrivio.core.notifications

import android.util.Log

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.telrivio.TelriVioApp
import com.telrivio.modules.pictures.receivers.NewPicturesAvailableReceiver

class FirebaseNotificationsService: FirebaseMessagingService() {

    companion object {
        private val TAG = FirebaseNotificationsService::class.java.simpleName
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d(TAG, "Refreshed token: $token")
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        Log.d(TAG, "Notification data: ${message.data}")

        // Messages without this key are only logged.
        if (message.data.containsKey("pictures_version")) {
            try {
                // A non-numeric value makes toLong throw, and the catch below logs it, so no
                // version is stored and no broadcast is sent. A null value gives null and is
                // skipped.
                val version = (message.data["pictures_version"] as String?)?.toLong()
                if (version != null) {
                    TelriVioApp.newPicturesVersion = version
                    val intent = NewPicturesAvailableReceiver.newIntent()
                    sendBroadcast(intent)
                }
            } catch (e: Exception) {
                Log.e(TAG, e.message)
            }
        }

    }
}
