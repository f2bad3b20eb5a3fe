package threading

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

abstract class MainThreadHandler {

    companion object {
        @Volatile private var choreographer: Choreographer? = null

        init {
            // Main-thread context with an async handler; a failure to create it is ignored.
            runCatching { AsyncHandlerContext(createHandler(Looper.getMainLooper()), false) }.getOrNull()
        }

        /**
         * Async handlers post messages that are not held back by sync barriers.
         */
        @JvmStatic
        fun createHandler(looper: Looper): Handler =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // API 28+: the official, async-safe factory.
                Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
                    .invoke(null, looper) as Handler
            } else {
                // API < 28: a Handler with the async flag, through reflection.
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
                    // No constructor with the async flag: fall back to a plain Handler.
                    Handler(looper)
                }
            }
    }
}
