package app.collect

// Shows the owning collection itself as a placeholder instead of its contents
class CollectionElementFormatter(private val collection: List<*>) : (Any?) -> Any? {
    override fun invoke(o: Any?): Any {
        // The identity check stops infinite recursion when a collection contains itself.
        return if (o === collection) "(this Collection)" else o.toString()
    }
}
