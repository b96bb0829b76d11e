package me.fenroro.qb_remote.service

import com.google.gson.annotations.SerializedName

// Body of GET /api/v2/sync/maindata: a full update, or only what changed since rid
class MainData(
    var rid: Int = 0,
    @SerializedName("full_update") var fullUpdate: Boolean? = null,
    var torrents: MutableMap<String, Torrent>? = null,
    @SerializedName("torrents_removed") var removedTorrents: List<String>? = null
) {
    /**
     * Every field is nullable so that a partial update can leave any of them out.
     */
    class Torrent(var hash: String? = null, var name: String? = null, var state: String? = null) {
        // A partial update carries only the fields that changed
        fun update(other: Torrent) {
            // A null field in other means unchanged, so update never clears a field.
            other.name?.let { name = it }
            other.state?.let { state = it }
        }
    }
}
