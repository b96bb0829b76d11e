package me.fenroro.qb_remote.service

import kotlinx.coroutines.runBlocking
import me.fenroro.qb_remote.events.CompletedListEvent
import me.fenroro.qb_remote.events.ServerChangedEvent
import me.fenroro.qb_remote.events.ServiceStateEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventsTest {
    private val seeded = """{"rid":1,"full_update":true,"torrents":{"a":{"name":"A","state":"stalledUP"}}}"""

    @After
    fun stop() = emit(ServiceStateEvent(false))

    @Test
    fun switchesServerAndReloadsItsStoredList() {
        val first = qbServer(mapOf(0 to seeded))
        val second = qbServer(mapOf(0 to """{"rid":1,"full_update":true,"torrents":{
            "x":{"name":"X","state":"stalledUP"},"y":{"name":"Y","state":"uploading"}}}"""))
        CompletedListStore.store(second.server(), listOf(MainData.Torrent("x", "X", "stalledUP")))
        assertTrue(waitFor { runBlocking { CompletedListStore.getList(second.server()) } != null })
        val service = startService(intentFor(first.server()))
        emit(ServiceStateEvent(true, 1))
        assertTrue(waitFor { service.completedList?.map { it.hash } == listOf("a") })

        emit(ServerChangedEvent(second.server()))
        assertTrue(waitFor { completedNotifications(service).isNotEmpty() })
        assertEquals("Y", completedNotifications(service).single().text())
        val count = first.requestCount
        Thread.sleep(2000)
        assertEquals(count, first.requestCount)
        assertTrue(second.requestCount >= 4)
        first.shutdown()
        second.shutdown()
    }

    @Test
    fun notifiesAHandedInListAndStoresIt() {
        val server = Server(host = "handed.in")
        val service = startService(intentFor(server))
        val a = MainData.Torrent("a", "A", "stalledUP")
        emit(CompletedListEvent(listOf(a)))
        assertTrue(waitFor { service.completedList != null })

        emit(CompletedListEvent(null))
        emit(CompletedListEvent(listOf(a, MainData.Torrent("b", "B", "uploading"))))
        assertTrue(waitFor { completedNotifications(service).isNotEmpty() })
        assertEquals(listOf("B"), completedNotifications(service).map { it.text() })
        assertTrue(waitFor { runBlocking { CompletedListStore.getList(server) }?.size == 2 })
    }
}
