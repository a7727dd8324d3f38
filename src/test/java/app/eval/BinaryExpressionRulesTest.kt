/*
 * Checks the rules that hold across BinaryExpression's opcodes by running each through the eval
 * helper over lambda leaves. Results that carry a value are read with bool or realOf. Results with
 * no value are checked with assertSame, because error, missing, empty and absent all hold null and
 * differ only by identity. Cases are grouped by opcode range or collected in a list and looped
 * over. The last test calls one opcode 0 expression from four threads.
 */
package app.eval

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/** The rules that the jobs rest on, through BinaryExpression. */
class BinaryExpressionRulesTest {
    /**
     * This is the NULL value, which differs from passing null to eval; a null there makes a leaf
     * whose result holds no value, which is a missing operand.
     */
    private val nul = ProtoValue.ofNull()

    @Test
    fun `a failed child gives error and a failed left never runs the right`() {
        // Opcode 0 is left out because it defers its children without running them.
        for (opcode in 1..21) {
            var rightRuns = 0
            // Counts the calls to the right leaf, so the test can see whether the left's failure
            // stops it from running.
            val right = Evaluator { rightRuns++; EvalResult(str("x")) }
            val failedLeft = BinaryExpression(Evaluator { EvalResult.error }, right, opcode)(EvalInput())
            assertSame(EvalResult.error, failedLeft, "opcode $opcode")
            assertEquals(0, rightRuns, "opcode $opcode")
            val failedRight = BinaryExpression(Evaluator { EvalResult(str("x")) }, Evaluator { EvalResult.error }, opcode)
            assertSame(EvalResult.error, failedRight(EvalInput()), "opcode $opcode")
        }
    }

    @Test
    fun `a missing or NULL operand gives unknown and a wrong kind gives error`() {
        // Opcodes 1 to 6 are arithmetic.
        for (opcode in 1..6) {
            assertSame(EvalResult.unknown, eval(opcode, null, int(1)), "opcode $opcode")
            assertSame(EvalResult.unknown, eval(opcode, int(1), nul), "opcode $opcode")
            assertSame(EvalResult.error, eval(opcode, str("1"), int(1)), "opcode $opcode")
            // A string operand gives error even when the other side is missing, so a wrong kind
            // outweighs a missing value.
            assertSame(EvalResult.error, eval(opcode, null, str("1")), "opcode $opcode")
        }
        // Opcodes 17 to 21 take strings; an integer beside a missing value still gives error.
        for (opcode in 17..21) {
            assertSame(EvalResult.unknown, eval(opcode, nul, str("a")), "opcode $opcode")
            assertSame(EvalResult.unknown, eval(opcode, str("a"), null), "opcode $opcode")
            assertSame(EvalResult.error, eval(opcode, null, int(1)), "opcode $opcode")
        }
        // The unknown that an inner expression gives is the NULL value to an outer one.
        assertSame(EvalResult.unknown, BinaryExpression(Evaluator { eval(2, nul, int(1)) }, Evaluator { EvalResult.ofInteger(1) }, 2)(EvalInput()))
    }

    @Test
    fun `list opcodes need a list and treat a missing element as empty`() {
        // A NULL where opcode 7 expects its list gives unknown, as in arithmetic.
        assertSame(EvalResult.unknown, eval(7, nul, int(1)))
        // Opcode 8 reads its list from the right, so a string there is a wrong kind.
        assertSame(EvalResult.error, eval(8, int(1), str("a")))
        // A missing element beside a valid list gives empty rather than unknown.
        assertSame(EvalResult.empty, eval(7, list(int(1)), null))
        assertSame(EvalResult.empty, eval(9, null, list(int(1))))
        // An empty list holds no match, so opcode 9 gives absent.
        assertSame(EvalResult.absent, eval(9, int(1), list()))
    }

    @Test
    fun `power settles its special cases before Math pow`() {
        assertEquals(1.0, realOf(eval(1, real(Double.NaN), int(0))))
        // Math.pow gives NaN for a base of magnitude 1 with a NaN or infinite exponent, so the
        // expected 1.0 here and on the next line shows these cases are settled first.
        assertEquals(1.0, realOf(eval(1, int(1), real(Double.NaN))))
        assertEquals(1.0, realOf(eval(1, int(-1), real(Double.NEGATIVE_INFINITY))))
        assertTrue(realOf(eval(1, real(Double.NaN), int(2))).isNaN())
        // A negative base is allowed with a whole exponent: (-8)^2.0 = 64.0.
        assertEquals(64.0, realOf(eval(1, int(-8), real(2.0))))
        // (-8)^0.5 has no real value and gives error, not NaN.
        assertSame(EvalResult.error, eval(1, int(-8), real(0.5)))
        assertEquals(Double.POSITIVE_INFINITY, realOf(eval(1, int(-2), real(Double.POSITIVE_INFINITY))))
        // The base is negative and 0.5 is not whole, yet the result is +∞, not error.
        assertEquals(Double.POSITIVE_INFINITY, realOf(eval(1, real(Double.NEGATIVE_INFINITY), real(0.5))))
        // Math.pow would return -∞ here; the expression gives error instead.
        assertSame(EvalResult.error, eval(1, real(-0.0), int(-1)))
        // Two integers still give a real: 2^-1 = 0.5.
        assertEquals(0.5, realOf(eval(1, int(2), int(-1))))
    }

    @Test
    fun `integer overflow and integer division by zero give error`() {
        // Here and on the next two lines, each result would fall outside the Long range; the
        // expression gives error instead of wrapping around.
        assertSame(EvalResult.error, eval(2, int(Long.MAX_VALUE), int(1)))
        assertSame(EvalResult.error, eval(5, int(Long.MAX_VALUE), int(2)))
        assertSame(EvalResult.error, eval(6, int(Long.MIN_VALUE), int(1)))
        assertSame(EvalResult.error, eval(3, int(7), int(0)))
        assertSame(EvalResult.error, eval(4, int(7), int(0)))
        // With a real operand the remainder follows Double rules: 7.0 % 0 is NaN, not error.
        assertTrue(realOf(eval(4, real(7.0), int(0))).isNaN())
    }

    @Test
    fun `LIKE percent and underscore span line breaks and other characters stand for themselves`() {
        assertTrue(bool(eval(21, str("a\nb\nc"), str("a%c"))))
        assertTrue(bool(eval(21, str("a\nc"), str("a_c"))))
        // LIKE must cover the whole string: a_ spans two characters, not three.
        assertEquals(false, bool(eval(21, str("abc"), str("a_"))))
        // Regex metacharacters and the \E quote terminator are taken literally; only _ is a
        // wildcard, standing for the 1.
        assertTrue(bool(eval(21, str("a.c(1)\\E"), str("a.c(_)\\E"))))
        assertEquals(false, bool(eval(21, str("abc"), str("a.c"))))
    }

    @Test
    fun `a bad regex gives error`() {
        // An unbalanced group or bracket gives error rather than letting PatternSyntaxException
        // escape.
        assertSame(EvalResult.error, eval(17, str("a"), str("(")))
        assertSame(EvalResult.error, eval(18, str("a"), str("[a")))
    }

    @Test
    fun `map lookup needs a string key and does not look into a special map`() {
        val map = ProtoValue.ofMap(mapOf("1" to int(1)))
        // An integer key gives error even though the map has a field "1".
        assertSame(EvalResult.error, eval(16, map, int(1)))
        assertSame(EvalResult.error, eval(16, map, null))
        // A missing or non-map container gives missing, not error.
        assertSame(EvalResult.missing, eval(16, null, str("1")))
        assertSame(EvalResult.missing, eval(16, int(1), str("1")))
        val special = ProtoValue.ofMap(mapOf("__type__" to str("date"), "1" to int(1)))
        // A map with __type__ counts as a value of another type, so its field "1" is not looked
        // up.
        assertSame(EvalResult.missing, eval(16, special, str("1")))
    }

    @Test
    fun `equality spans kinds the way the rules say`() {
        assertTrue(bool(eval(10, null, null)))
        assertTrue(bool(eval(10, nul, nul)))
        // Two missing operands are equal, but a missing operand and NULL are not.
        assertEquals(false, bool(eval(10, null, nul)))
        assertEquals(false, bool(eval(10, real(Double.NaN), real(Double.NaN))))
        // Kinds are not converted: "1" and 1 differ.
        assertEquals(false, bool(eval(10, str("1"), int(1))))
        assertEquals(false, bool(eval(10, ProtoValue.ofBoolean(true), ProtoValue.ofBoolean(false))))
        // Lists compare item by item and nest, so 1 matches 1.0.
        assertTrue(bool(eval(10, list(int(1), list(str("a"))), list(real(1.0), list(str("a"))))))
        assertEquals(false, bool(eval(10, list(int(1)), list(int(1), int(2)))))
        val map = ProtoValue.ofMap(mapOf("a" to int(1)))
        assertTrue(bool(eval(10, map, ProtoValue.ofMap(mapOf("a" to real(1.0))))))
        assertEquals(false, bool(eval(10, map, ProtoValue.ofMap(mapOf("b" to int(1))))))
    }

    @Test
    fun `order is exact for integers and absent for mixed kinds`() {
        // Compared as Doubles, MAX_VALUE and MAX_VALUE - 1 would round to the same value;
        // comparing them as Long keeps them apart.
        assertTrue(bool(eval(14, int(Long.MAX_VALUE), int(Long.MAX_VALUE - 1))))
        assertTrue(bool(eval(12, ProtoValue.ofBoolean(false), ProtoValue.ofBoolean(true))))
        assertTrue(bool(eval(12, str("abc"), str("abd"))))
        // Every pair here is UNORDERED, so each ordering opcode returns false, not unknown or
        // error, even for NULL or missing operands.
        val unordered = listOf(str("1") to int(2), real(Double.NaN) to int(1), nul to nul, null to int(1), list(int(1)) to list(int(1)))
        for ((left, right) in unordered) {
            assertEquals(listOf(false, false, false, false), (12..15).map { bool(eval(it, left, right)) })
        }
    }

    @Test
    fun `opcode 0 ids never repeat across threads`() {
        val expression = BinaryExpression(Evaluator { null }, Evaluator { null }, 0)
        val pool = Executors.newFixedThreadPool(4)
        try {
            // 8000 ids come from one expression, so an id handed out twice shows up as a
            // duplicate.
            val tasks = List(4) { Callable { List(2000) { (expression(EvalScope()) as Deferred).id } } }
            val ids = pool.invokeAll(tasks).flatMap { it.get() }
            assertEquals(ids.size, ids.toSet().size)
        } finally {
            // Shutdown sits in finally, so the pool's threads stop even if an assertion fails.
            pool.shutdown()
        }
    }
}
