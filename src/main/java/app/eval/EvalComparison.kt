package app.eval

/**
 * The order of two values; UNORDERED when they have none.
 */
enum class EvalComparison {
    LESS,
    EQUAL,
    GREATER,
    UNORDERED
}
