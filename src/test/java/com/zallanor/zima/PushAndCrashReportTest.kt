/*
 * Robolectric tests of push messages and crash reporting. A message is built from a bundle and
 * handed straight to a created MyFirebaseMessagingService. The tap intent of the posted
 * notification is then launched as Android would, and the process-notifications data it yields is
 * read. A last test checks that the application object sets up ACRA.
 */
package com.zallanor.zima

import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle

import com.google.firebase.messaging.RemoteMessage

import org.acra.ACRA
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushAndCrashReportTest {
    private val notifications =
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))

    private fun receive(vararg entries: Pair<String, String>) {
        val bundle = Bundle()
        entries.forEach { (key, value) -> bundle.putString(key, value) }
        // Building and creating the service and then calling onMessageReceived skips delivery by
        // Firebase itself.
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage(bundle))
    }

    @Test
    fun aPushMessageShowsANotificationThatOpensItsPage() {
        // gcm.n.e set to 1 marks the bundle as a notification message, and the gcm.notification
        // keys become its title and body; the other keys are data.
        receive(
            "gcm.n.e" to "1", "gcm.notification.title" to "Machine 42", "gcm.notification.body" to "Done",
            "machine" to "42", "state" to "done"
        )
        val notification = notifications.allNotifications.single()
        assertEquals("Machine 42", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Done", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(R.drawable.ic_launcher_background, notification.smallIcon.resId)

        val data = notificationData(launch(shadowOf(notification.contentIntent).savedIntent).loaded())
        assertEquals("42", data.getString("machine"))
        assertEquals("done", data.getString("state"))

        receive("gcm.n.e" to "1", "gcm.notification.title" to "Machine 43", "machine" to "43")
        // single() shows that the second message replaced the first notification rather than
        // adding another.
        val tap = shadowOf(notifications.allNotifications.single().contentIntent).savedIntent
        assertEquals("43", notificationData(launch(tap).loaded()).getString("machine"))
    }

    @Test
    fun aDataOnlyMessageShowsNoNotification() {
        receive("machine" to "42")
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun theAppSetsUpCrashReports() {
        assertTrue(RuntimeEnvironment.getApplication() is ZimaApp)
        assertTrue(ACRA.isInitialised())
        // ACRA's reporter installs itself as the thread default handler, so uncaught crashes reach
        // it.
        assertSame(ACRA.getErrorReporter(), Thread.getDefaultUncaughtExceptionHandler())
    }
}
