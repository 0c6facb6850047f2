/*
 * Holds the latest SpeedState process-wide and calls listeners synchronously on the publishing
 * thread; add immediately replays the current state, and the volatile field lets any thread read
 * it.
 */
package de.mibedex.gpstacho

import java.util.concurrent.CopyOnWriteArraySet

object SpeedBus {
    interface Listener {
        fun onSpeedChanged(state: SpeedState)
    }

    private val listeners = CopyOnWriteArraySet<Listener>()

    @Volatile
    var current: SpeedState = SpeedState()
        private set

    fun publish(state: SpeedState) {
        current = state
        listeners.forEach { it.onSpeedChanged(state) }
    }

    fun add(listener: Listener) {
        listeners.add(listener)
        listener.onSpeedChanged(current)
    }

    fun remove(listener: Listener) {
        listeners.remove(listener)
    }
}
