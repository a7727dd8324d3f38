package app.eval

/**
 * Source of Deferred ids. Callers read and advance nextId while holding lock, so each id is
 * handed out once.
 */
object Counter {
    val lock = Any()
    var nextId: Long = 0
}
