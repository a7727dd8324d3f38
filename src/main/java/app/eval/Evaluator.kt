package app.eval

/**
 * One node of an evaluation tree. Children of a BinaryExpression are called with an EvalInput and
 * return an EvalResult; being a fun interface, a caller can pass a lambda as a leaf.
 */
fun interface Evaluator {
    operator fun invoke(input: Any?): Any?
}
