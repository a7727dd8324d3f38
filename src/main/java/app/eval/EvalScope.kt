package app.eval

/**
 * The scope that the caller hands to opcode 0, which keeps it in the Deferred it returns.
 */
class EvalScope
