/*
 * Finds views in a tree built in code by walking it depth-first, each parent before its children,
 * and filtering by type or text. waitUntil checks a condition every 10 ms, runs the main looper
 * between checks, and fails after ten seconds.
 */
package de.mibedex.gpstacho

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

/**
 * The views of a tree built in code, found as a person finds them: by kind and by text.
 */
fun View.all(): List<View> = listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).all() } else emptyList()

/**
 * Throws NoSuchElementException when the tree holds no view of type T.
 */
inline fun <reified T : View> View.first(): T = all().filterIsInstance<T>().first()

fun View.button(text: String): Button = all().filterIsInstance<Button>().first { it.text == text }

fun View.texts(): List<String> = all().filterIsInstance<TextView>().map { it.text.toString() }

val SpeedPanel.valueView get() = getChildAt(0) as TextView

val SpeedPanel.unitView get() = getChildAt(1) as TextView

/**
 * Waits for work that runs off the UI thread, letting the main looper run its posts meanwhile.
 */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
        Device.idle()
    }
}
