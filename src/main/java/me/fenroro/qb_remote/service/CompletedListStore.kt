/*
 * Caches one list of torrents per server in private SharedPreferences, encoded by Codec into a
 * single string. store queues the write on the IO dispatcher and returns at once, so a getList
 * made right after may still see the older entry or null. clear removes every server's list.
 */
package me.fenroro.qb_remote.service

import android.content.Context
import android.content.SharedPreferences
import me.fenroro.qb_remote.MyApplication
import me.fenroro.qb_remote.hash
import me.fenroro.qb_remote.util.Codec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object CompletedListStore {

    private val preferences: SharedPreferences =  MyApplication.application.getSharedPreferences("completed_list_store", Context.MODE_PRIVATE)

    fun clear() {
        preferences.edit().clear().apply()
    }

    // Each server's list is stored under a hash of its host, port and path
    private fun Server.buildKey(): String {
        return "$host$port${path ?: ""}".hash()!!
    }

    suspend fun getList(server: Server): List<MainData.Torrent>? {
        // When nothing has been saved for this server, the result is null rather than an empty
        // list.
        val data = preferences.getString(server.buildKey(), null) ?: return null
        return Codec.decode(data)
    }

    fun store(server: Server, list: List<MainData.Torrent>) {
        GlobalScope.launch(Dispatchers.IO) {
            preferences.edit().putString(server.buildKey(), Codec.encode(list)).apply()
        }
    }

}
