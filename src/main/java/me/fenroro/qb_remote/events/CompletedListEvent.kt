/*
 * Event handing a torrent list, possibly null, to the service.
 */
package me.fenroro.qb_remote.events

import me.fenroro.qb_remote.service.MainData

class CompletedListEvent(val torrents: List<MainData.Torrent>?)
