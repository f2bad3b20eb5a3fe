/*
 * Pins three small library behaviours: ArrayIterator running out over both a list and an array,
 * LazyValue initializing once, and ConflatedState's version counting.
 */
package app

import app.collect.ArrayIterator
import app.util.LazyValue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import state.ConflatedState

class LibraryTest {
    @Test
    fun arrayIteratorExhaustsAndRefusesRemoval() {
        val overList = ArrayIterator(listOf<Any?>("a"))
        assertEquals("a", overList.next())
        assertThrows(NoSuchElementException::class.java) { overList.next() }
        val overArray = ArrayIterator(arrayOf<Any?>("b"))
        assertEquals("b", overArray.next())
        assertThrows(NoSuchElementException::class.java) { overArray.next() }
        assertFalse(overArray.hasNext())
        // The iterator is read-only, so remove always throws.
        assertThrows(UnsupportedOperationException::class.java) { overArray.remove() }
    }

    @Test
    fun lazyValueRunsItsInitializerOnce() {
        var runs = 0
        val lazy = LazyValue { ++runs }
        // Nothing runs before the first read of value.
        assertFalse(lazy.isInitialized())
        assertEquals(1, lazy.value)
        assertEquals(1, lazy.value)
        assertEquals(1, runs)
    }

    @Test
    fun conflatedStateIgnoresAnEqualValueAndEndsOnAnEvenVersion() {
        val state = ConflatedState("x")
        state.setState("x")
        // Setting an equal value is ignored, so the version stays 0.
        assertEquals(0, state.version)
        state.setState("y")
        // Each accepted change adds 2, so "y" brings the version to 2 and null brings it to 4;
        // null counts as a change from "y".
        assertEquals(2, state.version)
        state.setState(null)
        assertEquals(4, state.version)
    }
}
