package app.eval

/**
 * The outcome of an evaluator: a value, or one of the constants below, which are told apart by
 * identity. Only error is a failure.
 */
open class EvalResult(private val value: ProtoValue?) {
    val isFailure: Boolean
        get() = this === error

    /** The value, or null when the result carries none. */
    fun value(): ProtoValue? = value

    companion object {
        /** The evaluation failed; no value. */
        val error = EvalResult(null)

        /** The answer is null: holds the NULL value. */
        val unknown = EvalResult(ProtoValue.ofNull())

        /** A map has no entry for the key; no value. */
        val missing = EvalResult(null)

        /** Opcode 9's match, and a missing element in opcodes 7 to 9; no value. */
        val empty = EvalResult(null)

        /** Opcode 9's no-match; no value. */
        val absent = EvalResult(null)

        fun ofInteger(value: Long) = EvalResult(ProtoValue.ofInteger(value))
        fun ofReal(value: Double) = EvalResult(ProtoValue.ofDouble(value))
        fun ofBoolean(value: Boolean) = EvalResult(ProtoValue.ofBoolean(value))
    }
}
