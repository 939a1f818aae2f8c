/*
 * Walks an array front to back by index; reading past the end undoes the increment and throws
 * NoSuchElementException instead.
 */
package app.collections

import java.util.NoSuchElementException

internal class ArrayIterator<out T>(private val array: Array<out T>) : Iterator<T> {
    private var index = 0
    override fun hasNext() = index < array.size

    override fun next(): T {
        try {
            return array[index++]
        } catch (e: ArrayIndexOutOfBoundsException) {
            index--
            throw NoSuchElementException(e.message)
        }
    }
}
