package app.eval

object NumberUtils {
    /** True when value has no fractional part; the infinities count as whole, NaN does not. */
    fun isWholeNumber(value: Double): Boolean = !value.isNaN() && value == Math.floor(value)
}
