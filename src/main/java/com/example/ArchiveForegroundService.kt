/*
 * Runs a foreground service that shows a single ongoing progress notification for archive work.
 * Callers never bind; instead they send intents through the companion's updateProgress and stop,
 * which carry the progress fields as extras. Each update rebuilds the notification and re-posts it
 * under one fixed id, so later updates replace earlier ones. A stop intent removes the
 * notification and ends the service. The notification channel is created in onCreate, before any
 * command is handled.
 */
package com.example

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import java.util.Locale

class ArchiveForegroundService : Service() {

    companion object {
        private const val CHANNEL_ID = "powerz_archive_channel"
        private const val NOTIFICATION_ID = 4096
        private const val ACTION_UPDATE = "com.example.action.UPDATE_PROGRESS"
        private const val ACTION_STOP = "com.example.action.STOP_PROGRESS"

        private const val EXTRA_TITLE = "extra_title"
        private const val EXTRA_FILE = "extra_file"
        private const val EXTRA_PROGRESS = "extra_progress"
        private const val EXTRA_SPEED = "extra_speed"

        /**
         * Copies the title, file, percentage and speed into extras and delivers them with
         * startService. Any exception from that call is swallowed, so a failed update is simply
         * lost.
         */
        fun updateProgress(context: Context, state: ArchiveProgressState) {
            try {
                val intent = Intent(context, ArchiveForegroundService::class.java).apply {
                    action = ACTION_UPDATE
                    putExtra(EXTRA_TITLE, state.operationTitle)
                    putExtra(EXTRA_FILE, state.currentFile)
                    putExtra(EXTRA_PROGRESS, state.percentage)
                    putExtra(EXTRA_SPEED, state.speedMBps)
                }
                context.startService(intent)
            } catch (e: Exception) { }
        }

        /**
         * Sends the stop action through the same startService path rather than calling
         * stopService, so the STOP branch in onStartCommand removes the notification.
         */
        fun stop(context: Context) {
            try {
                val intent = Intent(context, ArchiveForegroundService::class.java).apply {
                    action = ACTION_STOP
                }
                context.startService(intent)
            } catch (e: Exception) { }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or missing action is handled as an update, which shows the default texts
        // below.
        val action = intent?.action ?: ACTION_UPDATE

        if (action == ACTION_STOP) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }

        val title = intent?.getStringExtra(EXTRA_TITLE) ?: "PowerZ Archiver Task"
        val currentFile = intent?.getStringExtra(EXTRA_FILE) ?: "Processing..."
        val progress = intent?.getIntExtra(EXTRA_PROGRESS, 0) ?: 0
        val speedMBps = intent?.getDoubleExtra(EXTRA_SPEED, 0.0) ?: 0.0

        val openIntent = Intent(this, MainActivity::class.java).apply {
            this.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val pendingIntent = PendingIntent.getActivity(
            this, 
            0, 
            openIntent, 
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // For example, 42, 3.5 and "a.txt" give "42% • 3.50 MB/s • a.txt".
        val notificationText = String.format(Locale.US, "%d%% • %.2f MB/s • %s", progress, speedMBps, currentFile)

        // Progress is clamped to 0–100 for the bar only, while the text above shows the raw value.
        // The ongoing and alert-once settings keep repeated updates quiet.
        val notification: Notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(title)
            .setContentText(notificationText)
            .setProgress(100, progress.coerceIn(0, 100), false)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(pendingIntent)
            .build()

        // Any exception from startForeground is ignored, and the command still returns normally.
        try {
            startForeground(NOTIFICATION_ID, notification)
        } catch (e: Exception) { }

        return START_NOT_STICKY
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26, so earlier versions post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Archive Operations",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Background archive compression and extraction progress"
            }
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(channel)
        }
    }
}
