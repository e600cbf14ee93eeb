/*
 * Turns an opened OneSignal notification into a MainUI start that carries the action and value
 * from its additional data.
 */
package ru.calteto.box.utils

import android.content.Context
import android.content.Intent
import com.onesignal.OSNotificationOpenResult
import com.onesignal.OneSignal
import ru.calteto.box.ui.MainUI

/**
 * Opens MainUI with the notification's action and value.
 */
class OneSignalNotificationHandler(private val context: Context) : OneSignal.NotificationOpenedHandler {
    override fun notificationOpened(result: OSNotificationOpenResult) {
        val data = result.notification.payload.additionalData
        val intent = MainUI.getIntent(context)
            .putExtra(MainUI.NOTIFICATION_ACTION_KEY, data?.optInt("action", MainUI.NOTIFICATION_ACTION_NONE) ?: MainUI.NOTIFICATION_ACTION_NONE)
            .putExtra(MainUI.NOTIFICATION_VALUE_KEY, data?.optString("value"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
