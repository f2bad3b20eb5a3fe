/*
 * Gives one read-only forward pass over either a List or an object array. The branch is chosen by
 * a mode fixed at construction, and hasNext and next share a single index cursor that only grows.
 */
package app.collect

import java.util.NoSuchElementException

/**
 * Walks a List (mode 0) or an array (mode 1) by index. Removal always throws.
 */
open class ArrayIterator : MutableIterator<Any?> {

    constructor(array: Array<Any?>) {
        mode = 1
        this.array = array
    }

    constructor(collection: List<*>) {
        mode = 0
        this.array = collection
    }

    private val array: Any
    private val mode: Int
    private var index = 0

    final override fun hasNext(): Boolean {
        return when (mode) {
            0 -> {
                val collection = (array as List<*>)
                index < collection.size
            }
            else -> {
                val array = (array as Array<*>)
                index < array.size
            }
        }
    }

    final override fun next(): Any? {
        when (mode) {
            0 -> {
                if (!hasNext()) throw NoSuchElementException()
                return (array as List<*>)[index++]
            }
            else -> {
                // Array reads rely on the bounds exception rather than hasNext. index-- undoes the
                // post-increment so a failed read leaves the cursor at the size, for example 3 for
                // a three-element array.
                return try {
                    (array as Array<*>)[index++]

                } catch (e: ArrayIndexOutOfBoundsException) {
                    index--
                    throw NoSuchElementException(e.message)
                }
            }
        }
    }

    final override fun remove() {
        throw UnsupportedOperationException("Operation is not supported for read-only collection")
    }
}
