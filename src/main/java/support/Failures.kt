/*
 * Wraps any Throwable in an app.util.Failure via an extension.
 */
package support

import app.util.Failure

fun Throwable.toFailure(): Failure = Failure(this)
