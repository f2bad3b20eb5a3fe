package functions

/** A no-argument action or value supplier, as the menus, launches and lazy values take it. */
interface Initializer : () -> Any?
