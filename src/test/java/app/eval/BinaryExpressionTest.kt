/*
 * Gives each opcode one test of its normal result on valid operands, through the eval helper.
 * Opcodes 1 to 6 cover arithmetic, 7 to 9 list membership, 10 to 15 equality and order, 16 map
 * lookup and 17 to 21 string matching. Opcode 21's test also shows that an opcode above 21 falls
 * through to LIKE. Most values are read with value(), bool or realOf, while results that hold no
 * value are checked by identity.
 */
package app.eval

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** One test a job: each opcode through BinaryExpression over lambda leaves. */
class BinaryExpressionTest {
    @Test
    fun `opcode 0 defers both children under a rising id`() {
        val scope = EvalScope()
        // Both leaves throw if they are called, so the test fails if opcode 0 runs a child.
        val left = Evaluator { error("not run") }
        val right = Evaluator { error("not run") }
        val expression = BinaryExpression(left, right, 0)
        // The scope is passed in as the invoke input and comes back inside the Deferred.
        val first = expression(scope) as Deferred
        val second = expression(scope) as Deferred
        assertSame(scope, first.scope)
        assertSame(left, first.left)
        assertSame(right, first.right)
        // Two calls in a row get ids one apart.
        assertEquals(first.id + 1, second.id)
    }

    @Test
    fun `opcode 1 raises to a real power`() {
        // Even two integers give a DOUBLE: 2^3 = 8.0.
        val result = eval(1, int(2), int(3)).value()!!
        assertEquals(ValueKind.DOUBLE, result.kind())
        assertEquals(8.0, result.doubleValue())
    }

    @Test
    fun `opcode 2 adds integers as integer and with a real as real`() {
        assertEquals(5L, eval(2, int(2), int(3)).value()!!.longValue())
        assertEquals(2.5, realOf(eval(2, int(2), real(0.5))))
    }

    @Test
    fun `opcode 3 truncates integer division and divides reals as Double`() {
        // -7 / 2 truncates toward zero to -3, not -4.
        assertEquals(-3L, eval(3, int(-7), int(2)).value()!!.longValue())
        // Real division by zero follows Double rules and gives +∞, unlike integer division by
        // zero.
        assertEquals(Double.POSITIVE_INFINITY, realOf(eval(3, real(1.0), int(0))))
    }

    @Test
    fun `opcode 4 takes the remainder`() {
        // The remainder takes the dividend's sign: -7 % 3 = -1.
        assertEquals(-1L, eval(4, int(-7), int(3)).value()!!.longValue())
        assertEquals(1.5, realOf(eval(4, real(7.5), int(2))))
    }

    @Test
    fun `opcode 5 multiplies`() {
        assertEquals(12L, eval(5, int(3), int(4)).value()!!.longValue())
        assertEquals(1.5, realOf(eval(5, int(3), real(0.5))))
    }

    @Test
    fun `opcode 6 subtracts`() {
        assertEquals(-2L, eval(6, int(3), int(5)).value()!!.longValue())
        assertEquals(4.75, realOf(eval(6, int(5), real(0.25))))
    }

    @Test
    fun `opcode 7 finds the right element in the left list`() {
        // Opcode 7 reads its list from the left; 2.0 is found because 2 equals 2.0.
        assertTrue(bool(eval(7, list(int(1), int(2)), real(2.0))))
        assertEquals(false, bool(eval(7, list(int(1), int(2)), int(3))))
    }

    @Test
    fun `opcode 8 finds the left element in the right list`() {
        assertTrue(bool(eval(8, str("b"), list(str("a"), str("b")))))
        assertEquals(false, bool(eval(8, str("c"), list(str("a"), str("b")))))
    }

    @Test
    fun `opcode 9 gives empty on a match and absent on none`() {
        // Opcode 9 returns the valueless empty or absent instead of a boolean, so the test tells
        // them apart by identity.
        assertSame(EvalResult.empty, eval(9, int(2), list(int(1), int(2))))
        assertSame(EvalResult.absent, eval(9, int(3), list(int(1), int(2))))
    }

    @Test
    fun `opcode 10 tests equality`() {
        assertTrue(bool(eval(10, int(1), real(1.0))))
        assertEquals(false, bool(eval(10, str("a"), str("b"))))
    }

    @Test
    fun `opcode 11 tests inequality`() {
        assertTrue(bool(eval(11, str("a"), str("b"))))
        assertEquals(false, bool(eval(11, int(1), real(1.0))))
    }

    @Test
    fun `opcodes 12 to 15 compare`() {
        // The flags are opcodes 12 to 15 in order. 1 < 2.5 sets 12 and 15, and a = a sets 13 and
        // 15, which fits 12 as less, 13 as equal, 14 as greater and 15 as less-or-equal.
        assertEquals(listOf(true, false, false, true), (12..15).map { bool(eval(it, int(1), real(2.5))) })
        assertEquals(listOf(false, true, false, true), (12..15).map { bool(eval(it, str("a"), str("a"))) })
    }

    @Test
    fun `opcode 16 looks up a map entry`() {
        val map = ProtoValue.ofMap(mapOf("a" to str("x")))
        val found = eval(16, map, str("a"))
        // A found entry comes back as Operand.Value, holding the field's ProtoValue as it is.
        assertTrue(found is Operand.Value)
        assertEquals("x", found.value()!!.stringValue())
        assertSame(EvalResult.missing, eval(16, map, str("b")))
    }

    @Test
    fun `opcode 17 searches for the pattern anywhere`() {
        assertTrue(bool(eval(17, str("hello world"), str("o w"))))
        // The search covers the whole string and ^ anchors at its start, so ^world does not match.
        assertEquals(false, bool(eval(17, str("hello world"), str("^world"))))
    }

    @Test
    fun `opcode 18 matches the whole string`() {
        assertTrue(bool(eval(18, str("abc"), str("a.c"))))
        // Opcode 18 needs the whole string to match, so the extra d fails.
        assertEquals(false, bool(eval(18, str("abcd"), str("a.c"))))
    }

    @Test
    fun `opcode 19 tests contains`() {
        assertTrue(bool(eval(19, str("hello"), str("ell"))))
        assertEquals(false, bool(eval(19, str("hello"), str("olé"))))
    }

    @Test
    fun `opcode 20 tests starts with`() {
        assertTrue(bool(eval(20, str("hello"), str("he"))))
        // "ell" occurs in "hello", but not at its start.
        assertEquals(false, bool(eval(20, str("hello"), str("ell"))))
    }

    @Test
    fun `other opcodes match LIKE`() {
        assertTrue(bool(eval(21, str("hello"), str("h%o"))))
        // Opcode 99 falls through to LIKE; h_ spans exactly two characters, so "hello" does not
        // match.
        assertEquals(false, bool(eval(99, str("hello"), str("h_"))))
    }
}
