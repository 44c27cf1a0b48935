/*
 * Runs as a foreground service with an ongoing notification on the "rpr-tailnet" channel. Every
 * start command either posts that notification or, when it carries the STOP action, removes it and
 * ends the service.
 */
package com.miberix.redpillracoon

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.os.IBinder

/** Keeps the app running while signed in; the action com.miberix.redpillracoon.STOP ends it. */
class TsnetForegroundService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // STOP removes the notification and stops the service. START_NOT_STICKY keeps the system
        // from recreating it afterwards.
        if (intent?.action == "com.miberix.redpillracoon.STOP") {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        val notification = Notification.Builder(this, "rpr-tailnet")
            .setContentTitle(getString(R.string.service_title))
            .setContentText(getString(R.string.service_text))
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setOngoing(true)
            .build()
        startForeground(1, notification)
        // START_STICKY asks the system to recreate the service if it is killed. Each start posts
        // the notification again under id 1.
        return START_STICKY
    }
}
