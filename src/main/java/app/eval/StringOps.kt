package app.eval

object StringOps {
    /** True when part occurs in value. */
    fun contains(value: String, part: String): EvalResult = EvalResult.ofBoolean(value.contains(part))

    /** True when value begins with prefix. */
    fun startsWith(value: String, prefix: String): EvalResult = EvalResult.ofBoolean(value.startsWith(prefix))
}
