package caldalia.ui

/** The outcome of the call-forwarding check, handed back to MainActivity. */
class ScanRequest
