package caldalia.ui

/**
 * The outcome of the call-forwarding check, handed back to MainActivity: the status code asked,
 * the network's answer, or null with the failure code when none came.
 */
class CallForwardingResult(val code: String, val answer: CharSequence?, val failureCode: Int = 0)
