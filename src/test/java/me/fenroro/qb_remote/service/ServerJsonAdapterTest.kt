/*
 * Checks that Server's generated Moshi adapter round-trips every field and fills defaults for
 * missing ones. It also checks that null is rejected for a non-null field such as name.
 */
package me.fenroro.qb_remote.service

import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ServerJsonAdapterTest {
    private val adapter = Moshi.Builder().build().adapter(Server::class.java)

    @Test
    fun writesAndReadsEveryField() {
        // Confirms the generated adapter is in use, not a reflective one.
        assertEquals("GeneratedJsonAdapter(Server).nullSafe()", adapter.toString())
        val server = Server(7, "home", "https", "nas", "8443", "qbt", true, "admin", "secret")
        assertEquals(server, adapter.fromJson(adapter.toJson(server)))
    }

    @Test
    fun takesDefaultsForMissingFieldsAndNullForPortOrPath() {
        assertEquals(Server(host = "nas"), adapter.fromJson("""{"host":"nas","port":null,"path":null}"""))
        assertThrows(JsonDataException::class.java) { adapter.fromJson("""{"name":null}""") }
    }
}
