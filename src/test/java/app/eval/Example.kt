/*
 * Builds four BinaryExpressions over leaves that wrap fixed values in Operand.Value. Each is
 * evaluated with one shared EvalInput and prints its value through the reader that fits the
 * opcode's result kind.
 */
package app.eval

/** The README's example: a few BinaryExpressions over lambda leaves, each result's value printed. */
fun main() {
    val input = EvalInput()
    fun leaf(value: ProtoValue) = Evaluator { Operand.Value(value) }

    val power = BinaryExpression(leaf(ProtoValue.ofInteger(2)), leaf(ProtoValue.ofInteger(10)), 1)
    // Power gives a Double even for integer operands, so this prints 1024.0.
    println("2 ^ 10 = " + (power(input) as EvalResult).value()!!.doubleValue())

    val quotient = BinaryExpression(leaf(ProtoValue.ofInteger(-7)), leaf(ProtoValue.ofInteger(2)), 3)
    // Integer division truncates, so this prints -3.
    println("-7 / 2 = " + (quotient(input) as EvalResult).value()!!.longValue())

    val like = BinaryExpression(leaf(ProtoValue.ofString("report_2026.pdf")), leaf(ProtoValue.ofString("report%.pdf")), 21)
    println("'report_2026.pdf' LIKE 'report%.pdf' = " + (like(input) as EvalResult).value()!!.booleanValue())

    val city = ProtoValue.ofMap(mapOf("name" to ProtoValue.ofString("Lyon")))
    val lookup = BinaryExpression(leaf(city), leaf(ProtoValue.ofString("name")), 16)
    println("city[\"name\"] = " + (lookup(input) as EvalResult).value()!!.stringValue())
}
