/*
 * Runs the foreground service under Robolectric: progress posted through updateProgress queues a
 * start intent, the test delivers it to a built service and checks the foreground notification. A
 * stop request is then delivered the same way and must tear everything down.
 */
package com.example

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ArchiveForegroundServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun progressNotificationShowsTitleAndPercentAndStopRemovesIt() {
        ArchiveForegroundService.updateProgress(
            app,
            ArchiveProgressState(isActive = true, operationTitle = "Compressing photos.zip", currentFile = "a.jpg",
                bytesProcessed = 50, totalBytes = 200, speedMBps = 1.5)
        )
        // updateProgress only queues a start intent, and nextStartedService takes it so it can be
        // delivered by hand.
        val update = shadowOf(app).nextStartedService
        val controller = Robolectric.buildService(ArchiveForegroundService::class.java, update).create().startCommand(0, 1)
        val service = shadowOf(controller.get())
        val manager = app.getSystemService(NotificationManager::class.java)!!

        val shown = service.lastForegroundNotification
        assertEquals("Compressing photos.zip", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // 50 of 200 bytes is 25%, the speed shows two decimals, and the parts are joined with " •
        // ".
        assertEquals("25% • 1.50 MB/s • a.jpg", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(25, shown.extras.getInt(Notification.EXTRA_PROGRESS))
        assertEquals(1, shadowOf(manager).allNotifications.size)

        ArchiveForegroundService.stop(app)
        // stop also queues an intent, delivered as a second start command with startId 2.
        controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        assertTrue(service.isForegroundStopped)
        assertTrue(service.isStoppedBySelf)
        assertEquals(0, shadowOf(manager).allNotifications.size)
    }
}
