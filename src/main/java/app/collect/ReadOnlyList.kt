package app.collect

typealias ReadOnlyList<E> = List<E>
