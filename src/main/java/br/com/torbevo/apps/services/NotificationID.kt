package br.com.torbevo.apps.services

import java.util.concurrent.atomic.AtomicInteger

/**
 * A new id on each call, for notifications and their pending intents, so none replaces another.
 */
object NotificationID {
    private val counter = AtomicInteger(0)

    fun getID(): Int = counter.incrementAndGet()
}
