package app.collections

private val EMPTY_ARRAY: Array<Any?> = arrayOf()

// Collection to Array<Any?> conversion

/**
 * Returns an array with all elements of [collection].
 *
 * The elements are placed in the array in the order they are returned by the collection's iterator.
 */
fun toArray(collection: Collection<*>): Array<Any?> {
    val size = collection.size
    if (size == 0) return EMPTY_ARRAY
    val iterator = collection.iterator()
    // Size is only a hint; the loop copes with more or fewer elements.
    if (!iterator.hasNext()) return EMPTY_ARRAY
    var result: Array<Any?> = arrayOfNulls<Any?>(size)
    var i = 0
    while (true) {
        result[i++] = iterator.next()
        if (i >= result.size) {
            if (!iterator.hasNext()) return result
            // Grow about 1.5 times, rounded up: i = 10 gives 31 ushr 1 = 15.
            val newSize = (i * 3 + 1).ushr(1)
            // A wrapped product is at or below i; cap the size at Int.MAX_VALUE - 2 instead.
            if (newSize <= i) {
                // overflow
                if (i >= Int.MAX_VALUE - 2)
                    throw OutOfMemoryError()
                result = result.copyOf(Int.MAX_VALUE - 2)
            } else {
                result = result.copyOf(newSize)
            }
        } else if (!iterator.hasNext()) {
            // Fewer elements than size reported: trim the unused tail.
            return result.copyOf(i)
        }
    }
}

/**
 * Fills [array] when it is large enough, else a new array of its component type.
 * A null is written after the last element when the given array has room left.
 */
fun toArrayInto(collection: Collection<*>, array: Array<Any?>?): Array<Any?> {
    if (array == null) throw NullPointerException()
    var result = array
    val size = collection.size
    if (size == 0) {
        if (result.isNotEmpty()) result[0] = null
        return result
    }
    val iterator = collection.iterator()
    if (!iterator.hasNext()) {
        if (result.isNotEmpty()) result[0] = null
        return result
    }
    // A new array keeps the given array's component type.
    var newResult = if (size <= result.size) result else java.lang.reflect.Array.newInstance(result.javaClass.getComponentType(), size) as Array<Any?>
    var i = 0
    while (true) {
        newResult[i++] = iterator.next()
        if (i >= newResult.size) {
            // check if grow needed
            if (!iterator.hasNext()) return newResult
            val newSize = (i * 3 + 1).ushr(1)
            if (newSize <= i) {
                // overflow
                if (i >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                newResult = newResult.copyOf(Int.MAX_VALUE - 2)
            } else {
                newResult = newResult.copyOf(newSize)
            }
        } else if (!iterator.hasNext()) {
            if (newResult === result) {
                // The null marks where the elements end inside a caller array with spare room.
                result[i] = null
                return result
            }
            result = newResult.copyOf(i)
            return result
        }
    }
}
