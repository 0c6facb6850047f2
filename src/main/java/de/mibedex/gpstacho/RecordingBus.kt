/*
 * Holds the latest RecordingState process-wide and calls every listener synchronously on the
 * publishing thread; add replays the current state to the new listener at once, even if it was
 * already registered.
 */
package de.mibedex.gpstacho

import java.util.concurrent.CopyOnWriteArraySet

object RecordingBus {
    interface Listener {
        fun onRecordingChanged(state: RecordingState)
    }

    private val listeners = CopyOnWriteArraySet<Listener>()

    @Volatile
    var current: RecordingState = RecordingState()
        private set

    fun publish(state: RecordingState) {
        current = state
        listeners.forEach { it.onRecordingChanged(state) }
    }

    fun add(listener: Listener) {
        listeners.add(listener)
        listener.onRecordingChanged(current)
    }

    fun remove(listener: Listener) {
        listeners.remove(listener)
    }
}
