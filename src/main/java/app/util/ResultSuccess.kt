package app.util

/** The result of an action that succeeded; a failed one is a [Failure]. */
object ResultSuccess
