/*
 * Drives NotificationService against a fake qBittorrent WebUI and checks its sync/maindata
 * polling. This covers logging in after a 403, sending the session cookie afterwards, one
 * notification per newly finished torrent, and dropping removed torrents. It also covers going on
 * after a refused login, stopping, using a server path and refusing an untrusted self-signed
 * certificate. Each test sets qb; stop turns polling off and shuts qb down.
 */
package me.fenroro.qb_remote.service

import android.app.Notification
import me.fenroro.qb_remote.events.ServiceStateEvent
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PollTest {
    /**
     * At rid 1, a is already seeding and b still downloading, so the first poll records a as
     * completed and leaves b to watch.
     */
    private val full = """{"rid":1,"full_update":true,"torrents":{
        "a":{"name":"Seeded","state":"stalledUP"},"b":{"name":"Fresh","state":"downloading"}}}"""
    private lateinit var qb: MockWebServer

    @After
    fun stop() {
        emit(ServiceStateEvent(false))
        qb.shutdown()
    }

    private fun poll(server: Server): NotificationService =
        startService(intentFor(server)).also { emit(ServiceStateEvent(true, 1)) }

    @Test
    fun logsInAndNotifiesATorrentThatFinishesOnce() {
        // Rid 1 reports b as uploading, so b finishes on the second poll.
        qb = qbServer(mapOf(0 to full, 1 to """{"rid":2,"torrents":{"b":{"state":"uploading"}}}"""))
        val service = poll(qb.server())

        assertTrue(waitFor { completedNotifications(service).isNotEmpty() })
        // The first maindata call has no cookie and gets 403; a login with the default credentials
        // follows, then maindata with the SID cookie.
        assertEquals("/api/v2/sync/maindata?rid=0", qb.takeRequest().path)
        qb.takeRequest().let {
            assertEquals("/api/v2/auth/login", it.path)
            assertEquals("username=admin&password=adminadmin", it.body.readUtf8())
        }
        assertEquals("SID=session", qb.takeRequest().getHeader("Cookie"))
        // Three more seconds of polls get empty updates, so b must not be notified twice.
        waitFor(3) { false }
        val notifications = completedNotifications(service)
        assertEquals(1, notifications.size)
        assertEquals(TITLE, notifications[0].extras.getCharSequence(Notification.EXTRA_TITLE))
        assertEquals("Fresh", notifications[0].text())
    }

    @Test
    fun aDestroyedServicePollsNoMore() {
        qb = qbServer(mapOf(0 to full))
        val old = startService(intentFor(qb.server()))
        val service = startService(intentFor(qb.server()))
        // Destroying one of two instances must stop its collectors, so only the live one reacts to
        // the start event.
        old.onDestroy()
        emit(ServiceStateEvent(true, 1))

        assertTrue(waitFor { service.completedList != null })
        assertFalse(waitFor(2) { old.completedList != null })
    }

    @Test
    fun dropsRemovedTorrents() {
        // The second update removes a, which must leave the completed list too.
        qb = qbServer(mapOf(0 to full, 1 to """{"rid":2,"torrents_removed":["a"]}"""))
        val service = poll(qb.server())

        assertTrue(waitFor { service.completedList?.map { it.hash } == listOf("a") })
        assertTrue(waitFor { service.completedList?.isEmpty() == true })
    }

    @Test
    fun aRefusedLoginPostsNothingAndPollsGoOn() {
        // The fake accepts only password "other", so every login fails; polling must go on while
        // nothing is stored or posted.
        qb = qbServer(mapOf(0 to full), password = "other")
        val service = poll(qb.server())

        assertTrue(waitFor { qb.requestCount >= 4 })
        assertEquals(null, service.completedList)
        assertTrue(completedNotifications(service).isEmpty())
    }

    @Test
    fun stopsPolling() {
        qb = qbServer(mapOf(0 to full))
        poll(qb.server())
        assertTrue(waitFor { qb.requestCount >= 3 })

        // The 500 ms pause lets a poll already under way finish; after it, the request count must
        // stay fixed.
        emit(ServiceStateEvent(false))
        Thread.sleep(500)
        val count = qb.requestCount
        Thread.sleep(2500)
        assertEquals(count, qb.requestCount)
    }

    @Test
    fun asksAServerAtItsPath() {
        qb = qbServer(mapOf(0 to full))
        val service = poll(qb.server(path = "qbt"))

        assertTrue(waitFor { service.completedList != null })
        assertEquals("/qbt/api/v2/sync/maindata?rid=0", qb.takeRequest().path)
        assertEquals("/qbt/api/v2/auth/login", qb.takeRequest().path)
    }

    @Test
    fun pollsASelfSignedServerOnlyWhenItsCertificatesAreTrusted() {
        qb = qbServer(mapOf(0 to full))
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName(qb.hostName).build()
        qb.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)

        poll(qb.server())
        // Without trustCertificates the handshake fails, so no request reaches the server within
        // three seconds.
        assertEquals(null, qb.takeRequest(3, TimeUnit.SECONDS))

        val service = poll(qb.server(trustCertificates = true))
        assertTrue(waitFor { service.completedList != null })
    }
}
