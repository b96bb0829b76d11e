package me.fenroro.qb_remote.service

import android.app.Notification
import me.fenroro.qb_remote.events.ServiceStateEvent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: does the Android host's part and the calling app's, then prints each notification the
 * service posts. The plain test command skips it; the README gives its command and properties.
 */
@RunWith(RobolectricTestRunner::class)
class ServiceStart {
    @Test
    fun run() {
        // Each setting comes from a system property, with a local default.
        fun property(name: String, default: String): String = System.getProperty(name, default)
        val server = Server(
            name = "qBittorrent", scheme = property("scheme", "http"), host = property("host", "127.0.0.1"),
            port = property("port", "8080"), path = System.getProperty("path"),
            trustCertificates = property("trustCertificates", "false").toBoolean(),
            username = property("username", "admin"), password = property("password", "adminadmin")
        )
        val refreshInterval = property("refreshInterval", "5").toInt()
        val service = startService(intentFor(server, refreshInterval))
        println("Foreground: " + shadowOf(service).lastForegroundNotification.text())
        emit(ServiceStateEvent(true, refreshInterval))
        val shown = mutableSetOf<Notification>()
        // The condition is always false, so this runs for the full time; the set prints each
        // notification only once.
        waitFor(property("seconds", "60").toInt()) {
            completedNotifications(service).filter { shown.add(it) }
                .forEach { println(it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() + ": " + it.text()) }
            false
        }
        emit(ServiceStateEvent(false))
    }
}
