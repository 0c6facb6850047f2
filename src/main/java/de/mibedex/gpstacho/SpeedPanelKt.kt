/*
 * Converts dp to pixels with the system display density.
 */
@file:JvmName("SpeedPanelKt")

package de.mibedex.gpstacho

import android.content.res.Resources

/**
 * Truncates, e.g. 14 dp at density 2.75 gives 38 px.
 */
fun getDp(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density).toInt()
