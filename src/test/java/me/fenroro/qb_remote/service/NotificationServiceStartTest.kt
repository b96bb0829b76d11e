/*
 * Starts the service and checks that it enters the foreground at once on "notification_channel",
 * with the tips text from the intent, and that the channel takes its name from the intent.
 */
package me.fenroro.qb_remote.service

import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import me.fenroro.qb_remote.MyApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationServiceStartTest {
    @Test
    fun startsInTheForegroundOnItsChannel() {
        // Confirms Robolectric runs MyApplication, so its onCreate has set the companion field.
        assertTrue(RuntimeEnvironment.getApplication() is MyApplication)
        // Nothing listens on port 1; only the start is checked, not any polling.
        val service = startService(intentFor(Server(host = "127.0.0.1", port = "1")))

        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("notification_channel", notification.channelId)
        assertEquals("Watching the server", notification.extras.getCharSequence(NotificationCompat.EXTRA_TEXT))
        val manager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertEquals("Finished torrents", manager.getNotificationChannel("notification_channel").name)
    }
}
