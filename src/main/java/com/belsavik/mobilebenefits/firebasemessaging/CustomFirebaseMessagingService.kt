/*
 * Receives FCM messages and shows each as a system notification that opens LoginActivity.
 * onMessageReceived logs the sender and both payloads, then showNotification reads the title and
 * body from the data payload under keys supplied by FeatureFlags and posts on the default channel.
 * onNewToken only logs a refreshed token; it does not send it to the backend.
 */
package com.belsavik.mobilebenefits.firebasemessaging

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.belsavik.mobilebenefits.AppLogger
import com.belsavik.mobilebenefits.activity.LoginActivity
import com.belsavik.mobilebenefits.rki.R
import app.intents.FeatureFlags
import java.util.UUID

class CustomFirebaseMessagingService : FirebaseMessagingService() {

    // --------------------------------------------
    //  Private Methods
    // --------------------------------------------

    private fun showNotification(message: RemoteMessage) {
        // With FLAG_ACTIVITY_CLEAR_TOP, an existing LoginActivity in the task has the activities
        // above it cleared instead of a new one being stacked on top.
        val intent = Intent(this, LoginActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }

        // All notifications share this pending intent; FLAG_UPDATE_CURRENT keeps it usable for each of them.
        val pendingIntent = PendingIntent.getActivity(this, 151, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        // keys of the title and the body within the data payload
        val featureFlags = FeatureFlags.getInstance()
        val titleKey = featureFlags.getString(FeatureFlags.NOTIFICATION_TITLE)
        val messageKey = featureFlags.getString(FeatureFlags.NOTIFICATION_BODY)
        // Only the data payload is read; if a key is absent the value is null and the notification
        // shows without that text, and the notification payload is logged but not used.
        val title = message.data[titleKey]
        val messageBody = message.data[messageKey]

        val channelId = this.getString(R.string.default_notification_channel_id)
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.icon)
            .setContentTitle(title)
            .setContentText(messageBody)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // A random UUID tag with id 0 makes each tag and id pair distinct, so a new message never
        // replaces an earlier notification; the tag is not kept, so a specific one cannot be
        // cancelled later.
        notificationManager.notify(UUID.randomUUID().toString(), 0, notificationBuilder.build())
    }

    // --------------------------------------------
    //  Implemented Methods
    // --------------------------------------------

    /**
     * Handles new FCM registration tokens.
     */
    override fun onNewToken(token: String) {
        // The refreshed token is only logged here.
        AppLogger.debug("Firebase Cloud Messaging", "Refreshed token: $token")
    }

    /**
     * Handles a received message: logs its payloads and shows a notification.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {

        // The superclass handler runs before the payloads are logged and the notification is
        // built.
        super.onMessageReceived(remoteMessage)

        AppLogger.debug("Firebase Cloud Messaging", "CustomFirebaseMessagingService From: ${remoteMessage.from}")
        AppLogger.debug("Firebase Cloud Messaging", "Message data payload: ${remoteMessage.data}")
        AppLogger.debug("Firebase Cloud Messaging", "Message notification payload: ${remoteMessage.notification}")

        showNotification(remoteMessage)
    }
}
