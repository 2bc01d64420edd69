/*
 * Turns each incoming FCM message that has a notification part into a system notification. Tapping
 * the notification opens MainActivity with the message's data entries as intent extras, and
 * MainActivity loads its notification page from those extras. Messages with no notification part
 * post nothing.
 */
package com.zallanor.zima

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        val intent = Intent(this, MainActivity::class.java)
        val data = remoteMessage.data
        data.forEach { (key, value) -> intent.putExtra(key, value) }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // FLAG_ONE_SHOT lets the tap intent fire only once; FLAG_UPDATE_CURRENT writes this
        // message's extras into a matching pending intent left over from an earlier message.
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT)
        val notification = remoteMessage.notification ?: return
        // Falls back to the "system" channel when the message names no channel.
        val channelId = notification.channelId ?: "system"
        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_launcher_background)
            .setContentTitle(notification.title)
            .setContentText(notification.body)
            .setAutoCancel(true)
            .setSound(soundUri)
            .setContentIntent(pendingIntent)
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The fixed id 0 makes each new notification replace the one shown before it.
        notificationManager.notify(0, notificationBuilder.build())
    }
}
