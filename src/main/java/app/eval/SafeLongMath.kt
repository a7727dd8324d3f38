package app.eval

/**
 * Exact Long arithmetic: each operation throws ArithmeticException on overflow.
 */
object SafeLongMath {
    fun add(a: Long, b: Long): Long = Math.addExact(a, b)
    fun sub(a: Long, b: Long): Long = Math.subtractExact(a, b)
    fun mul(a: Long, b: Long): Long = Math.multiplyExact(a, b)
}
