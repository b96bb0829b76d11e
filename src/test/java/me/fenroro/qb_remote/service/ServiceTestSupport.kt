package me.fenroro.qb_remote.service

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.runBlocking
import me.fenroro.qb_remote.events.EventFlow
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

const val TITLE = "Torrents finished"

/**
 * Reads the private flow by reflection to count its collectors; a renamed field makes this fail.
 */
private val subscribers = (EventFlow::class.java.getDeclaredField("mutableFlow")
    .apply { isAccessible = true }.get(null) as MutableSharedFlow<*>).subscriptionCount

fun intentFor(server: Server, refreshInterval: Int = 1) = Intent().apply {
    putExtra("server", server)
    putExtra("refreshInterval", refreshInterval)
    putExtra("notificationTitle", TITLE)
    putExtra("notificationName", "Finished torrents")
    putExtra("notificationTips", "Watching the server")
}

/** Starts the service as the host does and waits until its three event collectors are up. */
fun startService(intent: Intent): NotificationService {
    val before = subscribers.value
    val service = Robolectric.buildService(NotificationService::class.java, intent).create()
        .startCommand(0, 1).get()
    // The service adds three collectors; an event emitted before they are up could be missed.
    waitFor { subscribers.value >= before + 3 }
    return service
}

fun emit(event: Any) {
    runBlocking { EventFlow.INSTANCE.emit(event) }
}

/** Idles the main looper, where the service posts its notifications, until the condition holds. */
fun waitFor(seconds: Int = 10, condition: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (System.currentTimeMillis() < end) {
        // Idling runs the tasks posted to the main looper, including notification posts.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return true
        Thread.sleep(50)
    }
    return false
}

/** The completed-torrent notifications the service posted (the foreground one has no title). */
fun completedNotifications(context: Context): List<Notification> =
    shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        .allNotifications.filter { it.extras.getCharSequence(Notification.EXTRA_TITLE) != null }

fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

/**
 * Answers as the qBittorrent WebUI does: 403 without a session, a session from a login with the
 * right password, and maindata by rid (an update with no changes for a rid not given).
 */
fun qbServer(updates: Map<Int, String>, password: String = "adminadmin") = MockWebServer().apply {
    dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            val url = request.requestUrl!!
            return when {
                url.encodedPath.endsWith("api/v2/auth/login") ->
                    if (request.body.clone().readUtf8().endsWith("password=$password"))
                        MockResponse().setBody("Ok.").addHeader("Set-Cookie", "SID=session; path=/")
                    else MockResponse().setBody("Fails.")
                // Any request other than a login is refused without the session cookie.
                request.getHeader("Cookie") != "SID=session" -> MockResponse().setResponseCode(403)
                else -> url.queryParameter("rid")!!.toInt()
                    .let { MockResponse().setBody(updates[it] ?: """{"rid":$it}""") }
            }
        }
    }
    start()
}

/**
 * The scheme follows useHttps, so an HTTPS mock gives an https server.
 */
fun MockWebServer.server(path: String? = null, trustCertificates: Boolean = false) = Server(
    name = "test", scheme = url("/").scheme, host = hostName, port = port.toString(), path = path,
    trustCertificates = trustCertificates, username = "admin", password = "adminadmin"
)
