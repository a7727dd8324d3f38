package app.eval

/**
 * What opcode 0 returns: the scope and both child evaluators, not yet evaluated, under a unique id.
 */
class Deferred(val id: Long, val scope: EvalScope, val left: Evaluator, val right: Evaluator)
