/*
 * Checks that a ServerChangedEvent moves the service to another server. The service loads that
 * server's stored completed list and polls only the new server from then on. It notifies only
 * torrents missing from that list. A switch from a plain HTTP server to a self-signed HTTPS one
 * must also work once its certificates are trusted.
 */
package me.fenroro.qb_remote.service

import kotlinx.coroutines.runBlocking
import me.fenroro.qb_remote.events.ServerChangedEvent
import me.fenroro.qb_remote.events.ServiceStateEvent
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerChangedEventTest {
    @Test
    fun switchesServerAndReloadsItsStoredList() {
        val first = qbServer(mapOf(0 to """{"rid":1,"full_update":true,"torrents":{"a":{"name":"A","state":"stalledUP"}}}"""))
        val second = qbServer(mapOf(0 to """{"rid":1,"full_update":true,"torrents":{
            "x":{"name":"X","state":"stalledUP"},"y":{"name":"Y","state":"uploading"}}}"""))
        // Only x is stored for the second server, so y is the one to notify after the switch.
        CompletedListStore.store(second.server(), listOf(MainData.Torrent("x", "X", "stalledUP")))
        assertTrue(waitFor { runBlocking { CompletedListStore.getList(second.server()) } != null })
        val service = startService(intentFor(first.server()))
        emit(ServiceStateEvent(true, 1))
        assertTrue(waitFor { service.completedList?.map { it.hash } == listOf("a") })
        // Between two polls, as the app switches
        emit(ServiceStateEvent(false))
        Thread.sleep(300)
        // Request count on the first server after polling stops; it must not grow after the
        // switch.
        val count = first.requestCount

        emit(ServerChangedEvent(second.server()))
        assertTrue(waitFor { service.completedList?.map { it.hash } == listOf("x") })
        emit(ServiceStateEvent(true, 1))
        assertTrue(waitFor { completedNotifications(service).isNotEmpty() })
        // Extra time for further polls shows y is notified once and x never.
        Thread.sleep(2000)
        assertEquals(listOf("Y"), completedNotifications(service).map { it.text() })
        assertEquals(count, first.requestCount)
        emit(ServiceStateEvent(false))
    }

    @Test
    fun switchesFromAVerifiedServerToASelfSignedOne() {
        val first = qbServer(mapOf(0 to """{"rid":1,"full_update":true,"torrents":{}}"""))
        val second = qbServer(mapOf(0 to """{"rid":1,"full_update":true,"torrents":{"z":{"name":"Z","state":"stalledUP"}}}"""))
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName(second.hostName).build()
        // The second server uses HTTPS with a self-signed certificate, while the first stays on
        // plain HTTP.
        second.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        val service = startService(intentFor(first.server()))
        emit(ServiceStateEvent(true, 1))
        assertTrue(waitFor { service.completedList?.isEmpty() == true })

        emit(ServerChangedEvent(second.server(trustCertificates = true)))
        assertTrue(waitFor { service.completedList?.map { it.hash } == listOf("z") })
        emit(ServiceStateEvent(false))
    }
}
