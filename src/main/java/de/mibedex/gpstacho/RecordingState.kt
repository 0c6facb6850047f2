/*
 * Recording status carried by RecordingBus; the default is inactive.
 */
package de.mibedex.gpstacho

data class RecordingState(val active: Boolean = false)
