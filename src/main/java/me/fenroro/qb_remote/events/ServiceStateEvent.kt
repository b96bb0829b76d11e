/*
 * Event that turns polling on or off, with an optional interval.
 */
package me.fenroro.qb_remote.events

class ServiceStateEvent(val running: Boolean, val refreshInterval: Int? = null)
