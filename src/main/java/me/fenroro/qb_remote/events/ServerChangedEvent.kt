/*
 * Event telling the service which Server to use from now on.
 */
package me.fenroro.qb_remote.events

import me.fenroro.qb_remote.service.Server

class ServerChangedEvent(val server: Server)
