package threading

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

abstract class MainThreadHandler {

    companion object {
        @Volatile private var choreographer: Choreographer? = null

        init {
            // Contexto del hilo principal con handler asíncrono; los fallos de creación se ignoran.
            runCatching { AsyncHandlerContext(createHandler(Looper.getMainLooper()), false) }.getOrNull()
        }

        /**
         * Async handlers post messages that are not held back by sync barriers.
         */
        @JvmStatic
        fun createHandler(looper: Looper): Handler =
            if (android.os.Build.VERSION.SDK_INT >= 28) {
                // API 28+: método oficial, async-safe.
                Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
                    .invoke(null, looper) as Handler
            } else {
                // API < 28: Handler con flag async vía reflection.
                try {
                    val constructor = Handler::class.java
                        .getDeclaredConstructor(
                            Looper::class.java,
                            Handler.Callback::class.java,
                            Boolean::class.javaPrimitiveType!!
                        )
                    // Null callback and async flag true. Only NoSuchMethodException falls back to
                    // a plain Handler; other reflection failures propagate.
                    constructor.newInstance(looper, null, true)
                } catch (_: NoSuchMethodException) {
                    // Constructor con flag async no disponible; fallback a Handler normal.
                    Handler(looper)
                }
            }
    }
}
