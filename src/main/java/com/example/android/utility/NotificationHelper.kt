package com.example.android.utility

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import androidx.core.app.NotificationCompat
import com.example.android.activity.LoginActivity
import com.example.android.utility.SharedPreferencesHelper.BADGE_COUNT
import me.leolin.shortcutbadger.ShortcutBadger
import org.jetbrains.anko.intentFor

fun createNotification(context: Context
                       , notificationID: Int
                       , channelID: String
                       , channelName: String
                       , channelDescription: String
                       , title: String
                       , body: String)
{
    val notificationIntent = context.intentFor<LoginActivity>().apply {
        // Bring an existing LoginActivity to the front instead of stacking a new one
        setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    }
    // Request code 0 on every call, so all these notifications share one PendingIntent to
    // LoginActivity.
    val pendingIntent = PendingIntent.getActivity(context,0, notificationIntent, 0)
    val notificationBuilder = NotificationCompat.Builder(context, channelID).apply {
        setContentTitle(title)
        setContentText(body)
        setSmallIcon(android.R.drawable.ic_popup_reminder)
        setDefaults(Notification.DEFAULT_ALL)
        setAutoCancel(true)
        setContentIntent(pendingIntent)
        setTicker(title)
        // From API 26 the channel's vibration settings apply; the builder's pattern and priority
        // matter only below that.
        setVibrate(longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400))
        priority = NotificationCompat.PRIORITY_MAX
        setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
    }

    // Create the notification channel, but only on API 26+ because
    // the NotificationChannel class is new and not in the support library
    val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

        val channel = nm.getNotificationChannel(channelID)

        // The channel is created only once per ID. Later changes to name, description or pattern
        // have no effect on an existing channel.
        if (channel == null) {

            val importance = NotificationManager.IMPORTANCE_HIGH

            //Boolean value to set if vibration are enabled for Notifications from this Channel
            //Sets the vibration pattern for Notifications sent to this Channel
            //Sets the lighting for Notifications from this Channel
            NotificationChannel(channelID, channelName, importance).apply {
                enableVibration(true)
                vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300,
                    200, 400)
                lightColor = Color.GREEN

                description = channelDescription
            }.also {
                nm.createNotificationChannel(it)
            }
        }
    }
    nm.notify(notificationID, notificationBuilder.build())

    // The counter rises by one per notification from a default of 0, so the first notification
    // shows 1.
    val badgeCount = (getFromSharedPreferences(context.applicationContext,
        BADGE_COUNT to 0 ) as Int) + 1
    putInSharedPreferences(context.applicationContext, BADGE_COUNT to badgeCount)

    // Puts the stored total on the launcher icon where the launcher supports badges.
    ShortcutBadger.applyCount(context.applicationContext, badgeCount)
}
