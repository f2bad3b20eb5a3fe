package state

import symbols.NullMarker

class ConflatedState(initial: Any?) : MutableValue {

    @JvmField
    var version = 0

    @Volatile
    private var state = initial

    override fun setState(value: Any?) {
        val newState = value ?: NullMarker.value
        // An odd version means an update is in flight. A concurrent setter adds 2, which keeps it
        // odd, and leaves closing the update to the first caller.
        var myVersion = synchronized(this) {
            if (state == newState) return   // No real change: nothing to do
            state = newState
            // An odd version means an update is already in flight:
            // adding 2 is enough.
            version.also {
                if (it and 1 != 0) { version = it + 2; return }
            }
            // Even version → make it odd (update in flight).
            (version + 1).also { version = it }
        }

        // Close the update by making the version even again; if it changed
        // meanwhile, adopt the new value and retry.
        while (true) {
            // Each pass adopts the latest version, so the next pass finds it unchanged and closes
            // it. For example, 3 raised to 5 closes at 6.
            synchronized(this) {
                val current = version
                if (current == myVersion) { version = current + 1; return }
                myVersion = current
            }
        }
    }
}
