/*
 * Checks that CompletedListStore keeps a server's completed list past one service instance. The
 * next instance for that server reads the list, so a torrent already complete earlier is not
 * notified again. It also checks that clear drops every server's list at once.
 */
package me.fenroro.qb_remote.service

import kotlinx.coroutines.runBlocking
import me.fenroro.qb_remote.events.ServerChangedEvent
import me.fenroro.qb_remote.events.ServiceStateEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CompletedListStoreTest {
    @Test
    fun keepsEachServersListAcrossServiceInstances() {
        // Rid 0 answers with a full update holding only torrent a, state stalledUP.
        val updates = mutableMapOf(0 to """{"rid":1,"full_update":true,"torrents":{"a":{"name":"A","state":"stalledUP"}}}""")
        val qb = qbServer(updates)
        assertNull(runBlocking { CompletedListStore.getList(qb.server()) })
        val first = startService(intentFor(qb.server()))
        emit(ServiceStateEvent(true, 1))
        assertTrue(waitFor { runBlocking { CompletedListStore.getList(qb.server()) }?.map { it.hash } == listOf("a") })
        emit(ServiceStateEvent(false))
        // The app moves the first instance away; a new one takes the server
        emit(ServerChangedEvent(Server(host = "127.0.0.1", port = "1")))
        // The new server has no stored list, so the first instance's list turns null; a, complete
        // from the first poll, was never notified.
        assertTrue(waitFor { first.completedList == null })
        assertTrue(completedNotifications(first).isEmpty())

        // The next full update adds b, which the second instance should report, since only a was
        // stored.
        updates[0] = """{"rid":1,"full_update":true,"torrents":{
            "a":{"name":"A","state":"stalledUP"},"b":{"name":"B","state":"uploading"}}}"""
        val second = startService(intentFor(qb.server()))
        assertTrue(waitFor { second.completedList != null })
        emit(ServiceStateEvent(true, 1))
        assertTrue(waitFor { completedNotifications(second).isNotEmpty() })
        assertEquals(listOf("B"), completedNotifications(second).map { it.text() })
        emit(ServiceStateEvent(false))
        qb.shutdown()
    }

    @Test
    fun clearRemovesEveryServersList() {
        val servers = listOf(Server(host = "one"), Server(host = "two", path = "qbt"))
        // Stores are written asynchronously, hence the wait before clearing.
        servers.forEach { CompletedListStore.store(it, listOf(MainData.Torrent("a"))) }
        assertTrue(waitFor { servers.all { runBlocking { CompletedListStore.getList(it) } != null } })

        CompletedListStore.clear()
        servers.forEach { assertNull(runBlocking { CompletedListStore.getList(it) }) }
    }
}
