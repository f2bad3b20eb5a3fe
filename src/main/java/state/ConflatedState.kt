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
            if (state == newState) return   // Sin cambios reales — nada que hacer
            state = newState
            // Si version es impar: ya hay una actualización en curso.
            // Basta con sumar 2 y salir.
            version.also {
                if (it and 1 != 0) { version = it + 2; return }
            }
            // Version par → marcarla impar (actualización en curso).
            (version + 1).also { version = it }
        }

        // Cerrar la actualización volviendo a par; si version cambió mientras
        // tanto, adoptar el nuevo valor y reintentar.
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
