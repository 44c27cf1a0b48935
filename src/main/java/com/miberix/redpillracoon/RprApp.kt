/*
 * Runs at process start. It initialises the engine holder before any view model reads it and
 * registers a low-importance notification channel.
 */
package com.miberix.redpillracoon

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager

class RprApp : Application() {
    override fun onCreate() {
        super.onCreate()
        EngineHolder.init(filesDir.absolutePath)
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(
                "rpr-tailnet",
                getString(R.string.service_channel),
                NotificationManager.IMPORTANCE_LOW,
            ),
        )
    }
}
