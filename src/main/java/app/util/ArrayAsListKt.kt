/*
 * Array-to-Collection wrapper, shared empty list, and an index-overflow ArithmeticException
 * thrower.
 */
package app.util

fun <T> Array<out T>.asCollection(): Collection<T> = ArrayAsCollection(this, isVarargs = false)

internal fun <T> emptyList(): List<T> = EmptyList

internal fun throwIndexOverflow() {
    throw ArithmeticException("Index overflow has happened.")
}
