package app.eval

/**
 * A classified arithmetic operand: an integer or a real.
 */
sealed class Operand {
    class Integer(val value: Long) : Operand()
    class Real(val value: Double) : Operand()

    /** A result that wraps a value as it is, such as a map entry; not itself an Operand. */
    class Value(value: ProtoValue) : EvalResult(value)
}
