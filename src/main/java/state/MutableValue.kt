/*
 * A one-method contract for a holder whose value is replaced through setState.
 */
package state

interface MutableValue {
    fun setState(value: Any?)
}
