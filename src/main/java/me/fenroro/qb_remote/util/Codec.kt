/*
 * Turns a torrent list into Gson JSON text and back; the TypeToken keeps the element type that
 * erasure would lose.
 */
package me.fenroro.qb_remote.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import me.fenroro.qb_remote.service.MainData

object Codec {
    private val gson = Gson()

    fun encode(list: List<MainData.Torrent>): String = gson.toJson(list)

    fun decode(data: String): List<MainData.Torrent> =
        gson.fromJson(data, object : TypeToken<List<MainData.Torrent>>() {}.type)
}
