package app.eval

/**
 * The input that the caller creates and hands to an evaluation; BinaryExpression passes it on to
 * both children unchanged.
 */
class EvalInput
