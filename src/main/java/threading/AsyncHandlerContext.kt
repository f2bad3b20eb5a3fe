package threading

import android.os.Handler

/** Holds the main thread's async handler. */
class AsyncHandlerContext(val handler: Handler, val invokeImmediately: Boolean)
