/*
 * Wraps java.util helpers: a singleton list, and conversion to Object[] that hands back the same
 * array only when the flag is set and it already is Object[].
 */
package app.util

import java.util.Arrays
import java.util.Collections

internal fun <T> singletonList(element: T): List<T> = Collections.singletonList(element)

internal fun <T> Array<T>.copyToObjectArray(makeArrayCopyIfMatchedAlready: Boolean): Array<Any?> {
    if (makeArrayCopyIfMatchedAlready && this::class.java == Array<Any?>::class.java)
        return this as Array<Any?>
    return Arrays.copyOf(this, this.size, Array<Any?>::class.java)
}
