/*
 * Computes a value on first read and caches it, using double-checked locking on the instance so
 * concurrent readers run the initializer at most once.
 */
package app.util

import java.io.Serializable

class LazyValue<T>(private var initializer: (() -> T)?) : Lazy<T>, Serializable {

    /**
     * Holds UninitializedMarker until the first computation; it is volatile so the unlocked
     * fast-path read sees a value published under the lock.
     */
    @Volatile
    private var cachedValue: Any? = UninitializedMarker
    private val lock = this

    override val value: T
        get() {
            val local = cachedValue
            if (local !== UninitializedMarker) return local as T

            return synchronized(lock) {
                val current = cachedValue

                when (current !== UninitializedMarker) {
                    true -> current as T
                    else -> {
                        val made = initializer!!()
                        cachedValue = made
                        initializer = null
                        made
                    }
                }
            }
        }

    override fun isInitialized(): Boolean = cachedValue !== UninitializedMarker
    override fun toString(): String = if (isInitialized()) value.toString() else "Lazy value not initialized yet."
}
