package app.eval

/**
 * Evaluates one binary operator, chosen by opcode, over the results of the left and right child
 * evaluators. Opcode 0 only packages both children into a Deferred. Every other opcode evaluates
 * left, then right, against the same EvalInput. It returns EvalResult.error as soon as either
 * child fails, so right never runs after a failed left, and otherwise combines the two values. The
 * opcode is fixed at construction, so each instance always takes the same branch.
 */
class BinaryExpression(private val left: Evaluator, private val right: Evaluator, private val opcode: Int) : Evaluator {
    /**
     * Precondition: input must be an EvalScope for opcode 0 and an EvalInput for every other
     * opcode. These casts sit outside the try blocks, so a wrong input type throws
     * ClassCastException to the caller instead of becoming EvalResult.error.
     */
    override operator fun invoke(input: Any?): Any? {
        when (opcode) {
            0 -> {
                val scope = input as EvalScope
                val id: Long
                // The read and the increment of Counter.nextId happen under one lock, so
                // concurrent callers never receive the same id. If the steps were split, two
                // threads could read the same value before either wrote it back. Ids rise by one
                // per call, for example 41 and then 42.
                synchronized(Counter.lock) {
                    id = Counter.nextId
                    Counter.nextId = id + 1
                }
                // Neither child is evaluated here; the Deferred keeps the scope, both evaluators
                // and the id taken above.
                return Deferred(id, scope, left, right)
            }
            // Opcode 1 raises left to the power of right. Both operands are converted to Double
            // before power is called, so two integers still give a real result: 2 and 3 yield
            // ofReal(8.0), never ofInteger(8).
            1 -> {
                val lr = left.invoke(input as EvalInput) as EvalResult
                if (lr.isFailure) return EvalResult.error
                val rr = right.invoke(input) as EvalResult
                if (rr.isFailure) return EvalResult.error
                // The try covers value extraction and conversion as well as the arithmetic. Any
                // exception from value(), longValue(), doubleValue() or the operation itself
                // becomes EvalResult.error.
                try {
                    val leftValue = lr.value()
                    val rightValue = rr.value()
                    // kind() is only called on a non-null value; a missing value leaves leftKind
                    // null, which the when below treats like mapped 1.
                    val leftKind = leftValue?.kind()
                    // Classification goes through ARITH_KIND_MAP, indexed by the kind's ordinal.
                    // Mapped 1 or a missing value gives a null operand, 5 gives an Integer holding
                    // longValue(), and 6 gives a Real holding doubleValue(). Any other mapped
                    // value returns EvalResult.error at once, before the right side is inspected.
                    val la = when (if (leftKind == null) null else ARITH_KIND_MAP[leftKind.ordinal]) {
                        1, null -> null
                        5 -> Operand.Integer(leftValue!!.longValue())
                        6 -> Operand.Real(leftValue!!.doubleValue())
                        else -> return EvalResult.error
                    }
                    val rightKind = rightValue?.kind()
                    val ra = when (if (rightKind == null) null else ARITH_KIND_MAP[rightKind.ordinal]) {
                        1, null -> null
                        5 -> Operand.Integer(rightValue!!.longValue())
                        6 -> Operand.Real(rightValue!!.doubleValue())
                        else -> return EvalResult.error
                    }
                    // A null operand yields EvalResult.unknown only after both sides were
                    // classified. So a right operand whose kind maps outside 1, 5 and 6 still
                    // returns error even when the left value was missing.
                    if (la == null || ra == null) return EvalResult.unknown
                    return when (la) {
                        is Operand.Integer -> when (ra) {
                            is Operand.Integer -> power(la.value.toDouble(), ra.value.toDouble())
                            is Operand.Real -> power(la.value.toDouble(), ra.value)
                        }
                        is Operand.Real -> when (ra) {
                            is Operand.Real -> power(la.value, ra.value)
                            is Operand.Integer -> power(la.value, ra.value.toDouble())
                        }
                    }
                } catch (e: Exception) {
                    return EvalResult.error
                }
            }
            // Opcode 2 adds. Two integers are summed by SafeLongMath.add and stay integers, and
            // any exception it throws is caught below as EvalResult.error. Once either side is
            // Real, the integer is widened to Double and the sum is real, for example 2 + 0.5
            // gives ofReal(2.5).
            2 -> {
                val lr = left.invoke(input as EvalInput) as EvalResult
                if (lr.isFailure) return EvalResult.error
                val rr = right.invoke(input) as EvalResult
                if (rr.isFailure) return EvalResult.error
                try {
                    val leftValue = lr.value()
                    val rightValue = rr.value()
                    val leftKind = leftValue?.kind()
                    val la = when (if (leftKind == null) null else ARITH_KIND_MAP[leftKind.ordinal]) {
                        1, null -> null
                        5 -> Operand.Integer(leftValue!!.longValue())
                        6 -> Operand.Real(leftValue!!.doubleValue())
                        else -> return EvalResult.error
                    }
                    val rightKind = rightValue?.kind()
                    val ra = when (if (rightKind == null) null else ARITH_KIND_MAP[rightKind.ordinal]) {
                        1, null -> null
                        5 -> Operand.Integer(rightValue!!.longValue())
                        6 -> Operand.Real(rightValue!!.doubleValue())
                        else -> return EvalResult.error
                    }
                    if (la == null || ra == null) return EvalResult.unknown
                    return when (la) {
                        is Operand.Integer -> when (ra) {
                            is Operand.Integer -> EvalResult.ofInteger(SafeLongMath.add(la.value, ra.value))
                            is Operand.Real -> EvalResult.ofReal(la.value.toDouble() + ra.value)
                        }
                        is Operand.Real -> when (ra) {
                            is Operand.Real -> EvalResult.ofReal(la.value + ra.value)
                            is Operand.Integer -> EvalResult.ofReal(la.value + ra.value.toDouble())
                        }
                    }
                } catch (e: Exception) {
                    return EvalResult.error
                }
            }
            // Opcode 3 divides. Two integers use Long division, which truncates toward zero: 7 / 2
            // gives 3 and -7 / 2 gives -3. A zero Long divisor throws ArithmeticException, which
            // the catch turns into EvalResult.error. With a Real on either side the division is
            // done in Double, so 1.0 / 0 gives Infinity rather than an error.
            3 -> {
                val lr = left.invoke(input as EvalInput) as EvalResult
                if (lr.isFailure) return EvalResult.error
                val rr = right.invoke(input) as EvalResult
                if (rr.isFailure) return EvalResult.error
                try {
                    val leftValue = lr.value()
                    val rightValue = rr.value()
                    val leftKind = leftValue?.kind()
                    val la = when (if (leftKind == null) null else ARITH_KIND_MAP[leftKind.ordinal]) {
                        1, null -> null
                        5 -> Operand.Integer(leftValue!!.longValue())
                        6 -> Operand.Real(leftValue!!.doubleValue())
                        else -> return EvalResult.error
                    }
                    val rightKind = rightValue?.kind()
                    val ra = when (if (rightKind == null) null else ARITH_KIND_MAP[rightKind.ordinal]) {
                        1, null -> null
                        5 -> Operand.Integer(rightValue!!.longValue())
                        6 -> Operand.Real(rightValue!!.doubleValue())
                        else -> return EvalResult.error
                    }
                    if (la == null || ra == null) return EvalResult.unknown
                    return when (la) {
                        is Operand.Integer -> when (ra) {
                            is Operand.Integer -> EvalResult.ofInteger(la.value / ra.value)
                            is Operand.Real -> EvalResult.ofReal(la.value.toDouble() / ra.value)
                        }
                        is Operand.Real -> when (ra) {
                            is Operand.Real -> EvalResult.ofReal(la.value / ra.value)
                            is Operand.Integer -> EvalResult.ofReal(la.value / ra.value.toDouble())
                        }
                    }
                } catch (e: Exception) {
                    return EvalResult.error
                }
            }
            // Opcode 4 takes the remainder. For Long the sign follows the dividend (-7 % 3 gives
            // -1, 7 % -3 gives 1), and a zero divisor throws ArithmeticException, caught as error.
            // For Double, 7.5 % 2 gives 1.5 and a zero divisor gives NaN.
            4 -> {
                val lr = left.invoke(input as EvalInput) as EvalResult
                if (lr.isFailure) return EvalResult.error
                val rr = right.invoke(input) as EvalResult
                if (rr.isFailure) return EvalResult.error
                try {
                    val leftValue = lr.value()
                    val rightValue = rr.value()
                    val leftKind = leftValue?.kind()
                    val la = when (if (leftKind == null) null else ARITH_KIND_MAP[leftKind.ordinal]) {
                        1, null -> null
                        5 -> Operand.Integer(leftValue!!.longValue())
                        6 -> Operand.Real(leftValue!!.doubleValue())
                        else -> return EvalResult.error
                    }
                    val rightKind = rightValue?.kind()
                    val ra = when (if (rightKind == null) null else ARITH_KIND_MAP[rightKind.ordinal]) {
                        1, null -> null
                        5 -> Operand.Integer(rightValue!!.longValue())
                        6 -> Operand.Real(rightValue!!.doubleValue())
                        else -> return EvalResult.error
                    }
                    if (la == null || ra == null) return EvalResult.unknown
                    return when (la) {
                        is Operand.Integer -> when (ra) {
                            is Operand.Integer -> EvalResult.ofInteger(la.value % ra.value)
                            is Operand.Real -> EvalResult.ofReal(la.value.toDouble() % ra.value)
                        }
                        is Operand.Real -> when (ra) {
                            is Operand.Real -> EvalResult.ofReal(la.value % ra.value)
                            is Operand.Integer -> EvalResult.ofReal(la.value % ra.value.toDouble())
                        }
                    }
                } catch (e: Exception) {
                    return EvalResult.error
                }
            }
            // Opcodes 5 through 20 delegate to private helpers that follow the same pattern:
            // evaluate left, evaluate right, and fail fast on either failure.
            5 -> return multiply(input as EvalInput)
            6 -> return subtract(input as EvalInput)
            7 -> return inList(input as EvalInput)
            8 -> return inListReversed(input as EvalInput)
            9 -> return anyEqual(input as EvalInput)
            10 -> return equal(input as EvalInput)
            11 -> return notEqual(input as EvalInput)
            12 -> return isLess(input as EvalInput)
            13 -> return isGreaterOrEqual(input as EvalInput)
            14 -> return isGreater(input as EvalInput)
            15 -> return isLessOrEqual(input as EvalInput)
            16 -> return mapLookup(input as EvalInput)
            17 -> return regexFind(input as EvalInput)
            18 -> return regexMatch(input as EvalInput)
            19 -> return stringContains(input as EvalInput)
            20 -> return stringStartsWith(input as EvalInput)
            else -> {
                val lr = left.invoke(input as EvalInput) as EvalResult
                if (lr.isFailure) return EvalResult.error
                val rr = right.invoke(input) as EvalResult
                if (rr.isFailure) return EvalResult.error
                val leftString: ProtoValue?
                val leftKind = lr.value()?.kind()
                // A missing value, or a kind that STRING_KIND_MAP maps to 1, gives a null operand.
                // Otherwise the kind itself, not the mapped value, must be STRING, or the result
                // is error.
                if (leftKind == null || STRING_KIND_MAP[leftKind.ordinal] == 1) {
                    leftString = null
                } else if (leftKind == ValueKind.STRING) {
                    leftString = lr.value()
                } else {
                    return EvalResult.error
                }
                val rightString: ProtoValue?
                val rightKind = rr.value()?.kind()
                if (rightKind == null || STRING_KIND_MAP[rightKind.ordinal] == 1) {
                    rightString = null
                } else if (rightKind == ValueKind.STRING) {
                    rightString = rr.value()
                } else {
                    return EvalResult.error
                }
                // Unknown is returned only after both sides passed their kind checks, so a
                // rejected kind on the right still gives error when the left is missing.
                if (leftString == null || rightString == null) return EvalResult.unknown
                val value = leftString.stringValue()
                val like = rightString.stringValue()
                // A pattern that fails to compile is caught here and reported as EvalResult.error
                // instead of propagating.
                val compiled: RegexPattern? = try {
                    RegexPattern.compile(Regexes.escape(like))
                } catch (e: Exception) {
                    null
                }
                if (compiled == null) return EvalResult.error
                return EvalResult.ofBoolean(compiled.matches(value))
            }
        }
    }

    /**
     * Computes base raised to exponent as a real result, settling special cases before Math.pow.
     * The order of checks matters: exponent 0 or base 1 returns 1.0 even when the other operand is
     * NaN. For example, power(NaN, 0.0) gives 1.0, because this test runs before the NaN test.
     */
    private fun power(base: Double, exponent: Double): EvalResult {
        if (exponent == 0.0 || base == 1.0) return EvalResult.ofReal(1.0)
        // Math.pow returns NaN when the base has magnitude 1 and the exponent is infinite; this
        // line makes -1 raised to plus or minus infinity return 1.0 instead.
        if (base == -1.0 && exponent.isInfinite()) return EvalResult.ofReal(1.0)
        // Any NaN operand left at this point gives a real NaN, not an error.
        if (exponent.isNaN() || base.isNaN()) return EvalResult.ofReal(Double.NaN)
        // A finite negative base has no real power for a fractional exponent
        if (base < 0.0 && !base.isInfinite() && !base.isNaN() && !NumberUtils.isWholeNumber(exponent)) {
            // For example, -8 raised to 2.0 passes the whole-number test and gives 64.0, while -8
            // raised to 0.5 returns error. An infinite negative base skips the test and goes on to
            // Math.pow.
            return EvalResult.error
        }
        // A zero base with a negative exponent returns error where Math.pow would give an
        // infinity, for example 0 raised to -1.
        if ((base == 0.0 || base == -0.0) && exponent < 0.0) return EvalResult.error
        // All remaining cases use Math.pow directly; for example, 2.0 raised to -1.0 gives 0.5.
        return EvalResult.ofReal(Math.pow(base, exponent))
    }
    
    /**
     * Opcode 5 multiplies, with the same operand classification as the arithmetic branches. Two
     * integers go through SafeLongMath.mul and stay integer, and any exception it throws becomes
     * error. A Real on either side widens the integer and multiplies in Double, for example 3 *
     * 0.5 gives ofReal(1.5).
     */
    private fun multiply(input: EvalInput): EvalResult {
        val lr = left.invoke(input) as EvalResult
        if (lr.isFailure) return EvalResult.error
        val rr = right.invoke(input) as EvalResult
        if (rr.isFailure) return EvalResult.error
        try {
            val leftValue = lr.value()
            val rightValue = rr.value()
            val leftKind = leftValue?.kind()
            val la = when (if (leftKind == null) null else ARITH_KIND_MAP[leftKind.ordinal]) {
                1, null -> null
                5 -> Operand.Integer(leftValue!!.longValue())
                6 -> Operand.Real(leftValue!!.doubleValue())
                else -> return EvalResult.error
            }
            val rightKind = rightValue?.kind()
            val ra = when (if (rightKind == null) null else ARITH_KIND_MAP[rightKind.ordinal]) {
                1, null -> null
                5 -> Operand.Integer(rightValue!!.longValue())
                6 -> Operand.Real(rightValue!!.doubleValue())
                else -> return EvalResult.error
            }
            if (la == null || ra == null) return EvalResult.unknown
            return when (la) {
                is Operand.Integer -> when (ra) {
                    is Operand.Integer -> EvalResult.ofInteger(SafeLongMath.mul(la.value, ra.value))
                    is Operand.Real -> EvalResult.ofReal(la.value.toDouble() * ra.value)
                }
                is Operand.Real -> when (ra) {
                    is Operand.Real -> EvalResult.ofReal(la.value * ra.value)
                    is Operand.Integer -> EvalResult.ofReal(la.value * ra.value.toDouble())
                }
            }
        } catch (e: Exception) {
            return EvalResult.error
        }
    }
    
    /**
     * Opcode 6 computes left minus right. Integer pairs use SafeLongMath.sub, with its exceptions
     * caught as error. Mixed or real pairs are computed in Double, for example 5 - 0.25 gives
     * ofReal(4.75).
     */
    private fun subtract(input: EvalInput): EvalResult {
        val lr = left.invoke(input) as EvalResult
        if (lr.isFailure) return EvalResult.error
        val rr = right.invoke(input) as EvalResult
        if (rr.isFailure) return EvalResult.error
        try {
            val leftValue = lr.value()
            val rightValue = rr.value()
            val leftKind = leftValue?.kind()
            val la = when (if (leftKind == null) null else ARITH_KIND_MAP[leftKind.ordinal]) {
                1, null -> null
                5 -> Operand.Integer(leftValue!!.longValue())
                6 -> Operand.Real(leftValue!!.doubleValue())
                else -> return EvalResult.error
            }
            val rightKind = rightValue?.kind()
            val ra = when (if (rightKind == null) null else ARITH_KIND_MAP[rightKind.ordinal]) {
                1, null -> null
                5 -> Operand.Integer(rightValue!!.longValue())
                6 -> Operand.Real(rightValue!!.doubleValue())
                else -> return EvalResult.error
            }
            if (la == null || ra == null) return EvalResult.unknown
            return when (la) {
                is Operand.Integer -> when (ra) {
                    is Operand.Integer -> EvalResult.ofInteger(SafeLongMath.sub(la.value, ra.value))
                    is Operand.Real -> EvalResult.ofReal(la.value.toDouble() - ra.value)
                }
                is Operand.Real -> when (ra) {
                    is Operand.Real -> EvalResult.ofReal(la.value - ra.value)
                    is Operand.Integer -> EvalResult.ofReal(la.value - ra.value.toDouble())
                }
            }
        } catch (e: Exception) {
            return EvalResult.error
        }
    }
    
    /**
     * Opcode 7 treats left as the list and right as the element sought. The list is checked first:
     * a missing left, or a kind that ARITH_KIND_MAP maps to 1, gives unknown. Mapped 2 reads the
     * array's values, and anything else is error.
     */
    private fun inList(input: EvalInput): EvalResult {
        val lr = left.invoke(input) as EvalResult
        if (lr.isFailure) return EvalResult.error
        val rr = right.invoke(input) as EvalResult
        if (rr.isFailure) return EvalResult.error
        return try {
            val leftValue = lr.value()
            val rightValue = rr.value()
            val leftKind = leftValue?.kind()
            // -1 stands for a missing value so that it shares the unknown branch with mapped 1.
            val arithKind = if (leftKind == null) {
                -1
            } else ARITH_KIND_MAP[leftKind.ordinal]
            val leftList = when (arithKind) {
                1, -1 -> return EvalResult.unknown
                2 -> leftValue!!.arrayValue().valuesList()
                else -> return EvalResult.error
            }
            // A missing element gives EvalResult.empty without consulting ListOps, even though the
            // list was valid. Otherwise ListOps.inListResult receives the element first and the
            // list second.
            if (rightValue == null) EvalResult.empty else ListOps.inListResult(rightValue, leftList)
        } catch (e: Exception) {
            EvalResult.error
        }
    }
    
    /**
     * Opcode 8 applies inList's rules with the sides swapped: right must be the list, left is the
     * element, and a missing left with a valid list gives EvalResult.empty.
     */
    private fun inListReversed(input: EvalInput): EvalResult {
        val lr = left.invoke(input) as EvalResult
        if (lr.isFailure) return EvalResult.error
        val rr = right.invoke(input) as EvalResult
        if (rr.isFailure) return EvalResult.error
        return try {
            val leftValue = lr.value()
            val rightValue = rr.value()
            val rightKind = rightValue?.kind()
            val arithKind = if (rightKind == null) {
                -1
            } else ARITH_KIND_MAP[rightKind.ordinal]
            val rightList = when (arithKind) {
                1, -1 -> return EvalResult.unknown
                2 -> rightValue!!.arrayValue().valuesList()
                else -> return EvalResult.error
            }
            if (leftValue == null) EvalResult.empty else ListOps.inListResult(leftValue, rightList)
        } catch (e: Exception) {
            EvalResult.error
        }
    }
    
    /**
     * Opcode 9 also requires right to be a list, under the same unknown and error rules as
     * inListReversed. The left value is compared with each item by EvalOps.equal, stopping at the
     * first hit. The outcome is not a boolean: a match yields EvalResult.empty and no match yields
     * EvalResult.absent.
     */
    private fun anyEqual(input: EvalInput): EvalResult {
        val lr = left.invoke(input) as EvalResult
        if (lr.isFailure) return EvalResult.error
        val rr = right.invoke(input) as EvalResult
        if (rr.isFailure) return EvalResult.error
        return try {
            val leftValue = lr.value()
            val rightValue = rr.value()
            val rightKind = rightValue?.kind()
            val arithKind = if (rightKind == null) {
                -1
            } else ARITH_KIND_MAP[rightKind.ordinal]
            val rightList = when (arithKind) {
                1, -1 -> return EvalResult.unknown
                2 -> rightValue!!.arrayValue().valuesList()
                else -> return EvalResult.error
            }
            // A missing left value returns EvalResult.empty, the same result as a match.
            if (leftValue == null) {
                EvalResult.empty
            } else {
                var found = false
                for (item in rightList) {
                    if (EvalOps.equal(leftValue, item)) {
                        found = true
                        break
                    }
                }
                // An empty list never sets found, so it gives absent.
                if (found) EvalResult.empty else EvalResult.absent
            }
        } catch (e: Exception) {
            EvalResult.error
        }
    }
    
    /**
     * Opcode 10 does not turn missing values into unknown, unlike the arithmetic opcodes. Both
     * values, possibly null, go straight to EvalOps.equal, and its answer is wrapped as a boolean.
     */
    private fun equal(input: EvalInput): EvalResult {
        val lr = left.invoke(input) as EvalResult
        if (lr.isFailure) return EvalResult.error
        val rr = right.invoke(input) as EvalResult
        if (rr.isFailure) return EvalResult.error
        return try {
            val leftValue = lr.value()
            val rightValue = rr.value()
            EvalResult.ofBoolean(EvalOps.equal(leftValue, rightValue))
        } catch (e: Exception) {
            EvalResult.error
        }
    }
    
    /**
     * Opcode 11 negates EvalOps.equal on the same arguments. For any pair where EvalOps.equal does
     * not throw, exactly one of opcodes 10 and 11 is true.
     */
    private fun notEqual(input: EvalInput): EvalResult {
        val lr = left.invoke(input) as EvalResult
        if (lr.isFailure) return EvalResult.error
        val rr = right.invoke(input) as EvalResult
        if (rr.isFailure) return EvalResult.error
        return try {
            val leftValue = lr.value()
            val rightValue = rr.value()
            EvalResult.ofBoolean(!EvalOps.equal(leftValue, rightValue))
        } catch (e: Exception) {
            EvalResult.error
        }
    }
    
    /**
     * Opcode 12 is true only when Comparisons.compare reports LESS; every other outcome, including
     * EQUAL, gives false. Missing values are passed to Comparisons.compare unchanged.
     */
    private fun isLess(input: EvalInput): EvalResult {
        val lr = left.invoke(input) as EvalResult
        if (lr.isFailure) return EvalResult.error
        val rr = right.invoke(input) as EvalResult
        if (rr.isFailure) return EvalResult.error
        return try {
            val leftValue = lr.value()
            val rightValue = rr.value()
            EvalResult.ofBoolean(Comparisons.compare(leftValue, rightValue) == EvalComparison.LESS)
        } catch (e: Exception) {
            EvalResult.error
        }
    }
    
    /**
     * Opcode 13 is true for EQUAL or GREATER; any other outcome from Comparisons.compare gives
     * false.
     */
    private fun isGreaterOrEqual(input: EvalInput): EvalResult {
        val lr = left.invoke(input) as EvalResult
        if (lr.isFailure) return EvalResult.error
        val rr = right.invoke(input) as EvalResult
        if (rr.isFailure) return EvalResult.error
        return try {
            val leftValue = lr.value()
            val rightValue = rr.value()
            val comp = Comparisons.compare(leftValue, rightValue)
            EvalResult.ofBoolean(comp == EvalComparison.EQUAL || comp == EvalComparison.GREATER)
        } catch (e: Exception) {
            EvalResult.error
        }
    }
    
    /**
     * Opcode 14 is true only when Comparisons.compare reports GREATER.
     */
    private fun isGreater(input: EvalInput): EvalResult {
        val lr = left.invoke(input) as EvalResult
        if (lr.isFailure) return EvalResult.error
        val rr = right.invoke(input) as EvalResult
        if (rr.isFailure) return EvalResult.error
        return try {
            val leftValue = lr.value()
            val rightValue = rr.value()
            EvalResult.ofBoolean(Comparisons.compare(leftValue, rightValue) == EvalComparison.GREATER)
        } catch (e: Exception) {
            EvalResult.error
        }
    }
    
    /**
     * Opcode 15 is true for LESS or EQUAL; any other outcome gives false.
     */
    private fun isLessOrEqual(input: EvalInput): EvalResult {
        val lr = left.invoke(input) as EvalResult
        if (lr.isFailure) return EvalResult.error
        val rr = right.invoke(input) as EvalResult
        if (rr.isFailure) return EvalResult.error
        return try {
            val leftValue = lr.value()
            val rightValue = rr.value()
            val comp = Comparisons.compare(leftValue, rightValue)
            EvalResult.ofBoolean(comp == EvalComparison.LESS || comp == EvalComparison.EQUAL)
        } catch (e: Exception) {
            EvalResult.error
        }
    }
    
    /**
     * Opcode 16 looks up the right value, read as a string key, in the left map.
     */
    private fun mapLookup(input: EvalInput): EvalResult {
        val lr = left.invoke(input) as EvalResult
        if (lr.isFailure) return EvalResult.error
        val rr = right.invoke(input) as EvalResult
        if (rr.isFailure) return EvalResult.error
        return try {
            val leftValue = lr.value()
            val rightValue = rr.value()
            // The left counts as a map only when it has a map value and EvalOps.isSpecialMap does
            // not flag it. A missing or non-map left leaves map null rather than failing.
            val map = if (leftValue == null) {
                null
            } else if (leftValue.hasMapValue() && !EvalOps.isSpecialMap(leftValue)) {
                leftValue.mapValue().fieldsMap()
            } else {
                null
            }
            val rightKind = rightValue?.kind()
            // The key check runs even when map is null. A missing key, or a kind that KEY_KIND_MAP
            // does not map to 1, gives error.
            val keyKind = if (rightKind == null) -1 else KEY_KIND_MAP[rightKind.ordinal]
            if (keyKind == 1) {
                val found = map?.get(rightValue!!.stringValue())
                // With a valid key, a null map and an absent entry both give EvalResult.missing. A
                // hit is wrapped in Operand.Value.
                if (found == null) EvalResult.missing else Operand.Value(found)
            } else {
                EvalResult.error
            }
        } catch (e: Exception) {
            EvalResult.error
        }
    }
    
    /**
     * Opcode 17 requires both sides to be strings: after both are checked, a missing value or
     * mapped 1 gives unknown, and otherwise the kind must be STRING, else error. The right
     * string is compiled as a pattern, with compile failures returned as error, and the engine is
     * run over the left string.
     */
    private fun regexFind(input: EvalInput): EvalResult {
        val lr = left.invoke(input) as EvalResult
        if (lr.isFailure) return EvalResult.error
        val rr = right.invoke(input) as EvalResult
        if (rr.isFailure) return EvalResult.error
        val leftKind = lr.value()?.kind()
        // -1 marks a missing value, so it joins mapped 1 on the null path.
        val leftMapped = if (leftKind == null) -1 else STRING_KIND_MAP[leftKind.ordinal]
        val leftString = if (leftMapped != -1 && leftMapped != 1) {
            if (leftKind == ValueKind.STRING) lr.value() else return EvalResult.error
        } else {
            null
        }
        val rightKind = rr.value()?.kind()
        val rightMapped = if (rightKind == null) -1 else STRING_KIND_MAP[rightKind.ordinal]
        val rightString = if (rightMapped != -1 && rightMapped != 1) {
            if (rightKind == ValueKind.STRING) rr.value() else return EvalResult.error
        } else {
            null
        }
        if (leftString == null || rightString == null) {
            return EvalResult.unknown
        } else {
            val value = leftString.stringValue()
            val patternString = rightString.stringValue()
            val compiled: RegexPattern? = try {
                RegexPattern.compile(patternString)
            } catch (e: Exception) {
                null
            }
            if (compiled == null) return EvalResult.error
            // Unanchored search over the whole value
            val engine = compiled.engine
            // The group array holds two slots per subexpression plus two more; for example, a
            // pattern with 3 subexpressions gets 8 slots. Only the boolean result of match is
            // used, and the filled slots are discarded.
            val groups = IntArray(engine.subexpCount * 2 + 2)
            val matchInput = StringInput()
            // The engine reads its text from this StringInput, over the range 0 to value.length.
            matchInput.text = value
            return EvalResult.ofBoolean(engine.match(matchInput, 0, value.length, 0, groups, 1))
        }
    }
    
    /**
     * Opcode 18 uses the same string checks and compile handling as regexFind. The only difference
     * is the final call: compiled.matches on the value instead of an engine run from offset 0.
     */
    private fun regexMatch(input: EvalInput): EvalResult {
        val lr = left.invoke(input) as EvalResult
        if (lr.isFailure) return EvalResult.error
        val rr = right.invoke(input) as EvalResult
        if (rr.isFailure) return EvalResult.error
        val leftKind = lr.value()?.kind()
        val leftMapped = if (leftKind == null) -1 else STRING_KIND_MAP[leftKind.ordinal]
        val leftString = if (leftMapped != -1 && leftMapped != 1) {
            if (leftKind == ValueKind.STRING) lr.value() else return EvalResult.error
        } else {
            null
        }
        val rightKind = rr.value()?.kind()
        val rightMapped = if (rightKind == null) -1 else STRING_KIND_MAP[rightKind.ordinal]
        val rightString = if (rightMapped != -1 && rightMapped != 1) {
            if (rightKind == ValueKind.STRING) rr.value() else return EvalResult.error
        } else {
            null
        }
        if (leftString == null || rightString == null) {
            return EvalResult.unknown
        } else {
            val value = leftString.stringValue()
            val patternString = rightString.stringValue()
            val compiled: RegexPattern? = try {
                RegexPattern.compile(patternString)
            } catch (e: Exception) {
                null
            }
            if (compiled == null) return EvalResult.error
            return EvalResult.ofBoolean(compiled.matches(value))
        }
    }
    
    /**
     * Opcode 19 applies the same string rules, then calls StringOps.contains with the left string
     * first and the right string second, and returns its result as is.
     */
    private fun stringContains(input: EvalInput): EvalResult {
        val lr = left.invoke(input) as EvalResult
        if (lr.isFailure) return EvalResult.error
        val rr = right.invoke(input) as EvalResult
        if (rr.isFailure) return EvalResult.error
        val leftKind = lr.value()?.kind()
        val leftMapped = if (leftKind == null) -1 else STRING_KIND_MAP[leftKind.ordinal]
        val leftString = if (leftMapped != -1 && leftMapped != 1) {
            if (leftKind == ValueKind.STRING) lr.value() else return EvalResult.error
        } else {
            null
        }
        val rightKind = rr.value()?.kind()
        val rightMapped = if (rightKind == null) -1 else STRING_KIND_MAP[rightKind.ordinal]
        val rightString = if (rightMapped != -1 && rightMapped != 1) {
            if (rightKind == ValueKind.STRING) rr.value() else return EvalResult.error
        } else {
            null
        }
        // Either side missing gives unknown, decided after both kind checks, so a non-string kind
        // on one side is error even if the other side is missing.
        return if (leftString != null && rightString != null) StringOps.contains(leftString.stringValue(), rightString.stringValue()) else EvalResult.unknown
    }
    
    /**
     * Opcode 20 is the same as opcode 19 but calls StringOps.startsWith, again with the left
     * string as the first argument.
     */
    private fun stringStartsWith(input: EvalInput): EvalResult {
        val lr = left.invoke(input) as EvalResult
        if (lr.isFailure) return EvalResult.error
        val rr = right.invoke(input) as EvalResult
        if (rr.isFailure) return EvalResult.error
        val leftKind = lr.value()?.kind()
        val leftMapped = if (leftKind == null) -1 else STRING_KIND_MAP[leftKind.ordinal]
        val leftString = if (leftMapped != -1 && leftMapped != 1) {
            if (leftKind == ValueKind.STRING) lr.value() else return EvalResult.error
        } else {
            null
        }
        val rightKind = rr.value()?.kind()
        val rightMapped = if (rightKind == null) -1 else STRING_KIND_MAP[rightKind.ordinal]
        val rightString = if (rightMapped != -1 && rightMapped != 1) {
            if (rightKind == ValueKind.STRING) rr.value() else return EvalResult.error
        } else {
            null
        }
        return if (leftString != null && rightString != null) StringOps.startsWith(leftString.stringValue(), rightString.stringValue()) else EvalResult.unknown
    }
}
