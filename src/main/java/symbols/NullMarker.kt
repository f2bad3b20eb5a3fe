package symbols

/** Stands for null where a stored value must not be null. */
object NullMarker {
    @JvmField
    val value = Any()
}
