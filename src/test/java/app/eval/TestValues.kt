package app.eval

fun int(value: Long) = ProtoValue.ofInteger(value)
fun real(value: Double) = ProtoValue.ofDouble(value)
fun str(value: String) = ProtoValue.ofString(value)
fun list(vararg items: ProtoValue) = ProtoValue.ofList(items.toList())

fun bool(result: EvalResult) = result.value()!!.booleanValue()
fun realOf(result: EvalResult) = result.value()!!.doubleValue()

/** Evaluates opcode over two leaves; a null value makes a leaf whose result holds no value. */
fun eval(opcode: Int, left: ProtoValue?, right: ProtoValue?): EvalResult =
    BinaryExpression(Evaluator { EvalResult(left) }, Evaluator { EvalResult(right) }, opcode)(EvalInput()) as EvalResult
