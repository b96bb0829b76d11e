/*
 * Checks that a service started for a server with a stored completed list loads it, and that a
 * CompletedListEvent then notifies only torrents missing from it and stores the new list.
 */
package me.fenroro.qb_remote.service

import kotlinx.coroutines.runBlocking
import me.fenroro.qb_remote.events.CompletedListEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CompletedListEventTest {
    @Test
    fun notifiesAHandedInListAndStoresIt() {
        val server = Server(host = "handed.in")
        val a = MainData.Torrent("a", "A", "stalledUP")
        CompletedListStore.store(server, listOf(a))
        assertTrue(waitFor { runBlocking { CompletedListStore.getList(server) } != null })
        val service = startService(intentFor(server))
        assertTrue(waitFor { service.completedList != null })

        // A null list comes first and must not keep the later list from being handled.
        emit(CompletedListEvent(null))
        emit(CompletedListEvent(listOf(a, MainData.Torrent("b", "B", "uploading"))))
        assertTrue(waitFor { completedNotifications(service).isNotEmpty() })
        // A is already stored, so only B is expected.
        assertEquals(listOf("B"), completedNotifications(service).map { it.text() })
        assertTrue(waitFor { runBlocking { CompletedListStore.getList(server) }?.size == 2 })
    }
}
