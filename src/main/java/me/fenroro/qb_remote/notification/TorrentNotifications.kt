/*
 * Posts one notification on the "notification_channel" channel, with the given title and the
 * torrent names joined by commas; a null name shows as empty text.
 */
package me.fenroro.qb_remote.notification

import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import me.fenroro.qbRemoteFree.R
import me.fenroro.qb_remote.service.MainData

object TorrentNotifications {
    fun notifyCompleted(context: Context, torrents: List<MainData.Torrent>, title: String, id: Int) {
        val notification = NotificationCompat.Builder(context, "notification_channel")
            .setSmallIcon(R.mipmap.ic_small_icon)
            .setContentTitle(title)
            .setContentText(torrents.joinToString(", ") { it.name ?: "" })
            .build()
        val notifyMgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Posting again with an id already in use replaces that notification instead of adding
        // another.
        notifyMgr.notify(id, notification)
    }
}
