/*
 * Array lookups and list conversion: indexOf drives contains, and asList picks an empty,
 * one-element or ArrayList result by size.
 */
package app.util

fun <T> Array<out T>.contains(element: T): Boolean {
    return indexOf(element) >= 0
}

fun <T> Array<out T>.indexOf(element: T): Int {
    // Null is matched against null slots and anything else with equals; the first match wins, else
    // -1.
    if (element == null) {
        for (index in indices) {
            if (this[index] == null) {
                return index
            }
        }
    } else {
        for (index in indices) {
            if (element == this[index]) {
                return index
            }
        }
    }
    return -1
}

fun <T> Array<out T>.asList(): List<T> {
    return when (size) {
        0 -> emptyList()
        1 -> singletonList(this[0])
        else -> this.toMutableList()
    }
}

fun <T> Array<out T>.toMutableList(): MutableList<T> {
    return ArrayList(this.asCollection())
}
