package app.util

/** Stands in [LazyValue] for a value not computed yet. */
internal object UninitializedMarker
