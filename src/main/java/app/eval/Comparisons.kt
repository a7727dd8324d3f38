package app.eval

object Comparisons {
    /**
     * Orders numbers by value (two integers exactly, as Long; an integer with a double as Double),
     * strings by compareTo and booleans false before true. A missing or NULL side, NaN, lists,
     * maps and mixed kinds are UNORDERED.
     */
    fun compare(a: ProtoValue?, b: ProtoValue?): EvalComparison {
        if (a == null || b == null) return EvalComparison.UNORDERED
        val aKind = a.kind()
        val bKind = b.kind()
        if (aKind == ValueKind.INTEGER && bKind == ValueKind.INTEGER) return ofSign(a.longValue().compareTo(b.longValue()))
        if (isNumber(aKind) && isNumber(bKind)) {
            val x = toDouble(a)
            val y = toDouble(b)
            // NaN fails all three tests.
            return when {
                x < y -> EvalComparison.LESS
                x > y -> EvalComparison.GREATER
                x == y -> EvalComparison.EQUAL
                else -> EvalComparison.UNORDERED
            }
        }
        if (aKind != bKind) return EvalComparison.UNORDERED
        return when (aKind) {
            ValueKind.STRING -> ofSign(a.stringValue().compareTo(b.stringValue()))
            ValueKind.BOOLEAN -> ofSign(a.booleanValue().compareTo(b.booleanValue()))
            else -> EvalComparison.UNORDERED
        }
    }

    private fun isNumber(kind: ValueKind) = kind == ValueKind.INTEGER || kind == ValueKind.DOUBLE

    private fun toDouble(value: ProtoValue) =
        if (value.kind() == ValueKind.INTEGER) value.longValue().toDouble() else value.doubleValue()

    private fun ofSign(order: Int) = when {
        order < 0 -> EvalComparison.LESS
        order > 0 -> EvalComparison.GREATER
        else -> EvalComparison.EQUAL
    }
}
