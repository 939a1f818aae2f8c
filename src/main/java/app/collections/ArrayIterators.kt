/*
 * Public factory that wraps an array in the index-based iterator.
 */
package app.collections

fun <T> iterator(array: Array<out T>): Iterator<T> = ArrayIterator(array)
