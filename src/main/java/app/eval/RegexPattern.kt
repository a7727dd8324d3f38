package app.eval

import java.util.regex.Pattern

/**
 * A compiled regular expression (java.util.regex syntax).
 */
class RegexPattern private constructor(private val pattern: Pattern) {
    val engine = RegexEngine(pattern)

    /** True when the whole of value matches. */
    fun matches(value: String): Boolean = pattern.matcher(value).matches()

    companion object {
        /** Compiles regex; throws PatternSyntaxException when it is not a valid pattern. */
        fun compile(regex: String) = RegexPattern(Pattern.compile(regex))
    }
}

/**
 * Runs a compiled pattern over a StringInput and reports the group bounds of a hit.
 */
class RegexEngine(private val pattern: Pattern) {
    /** The number of capturing groups in the pattern. */
    val subexpCount: Int = pattern.matcher("").groupCount()

    /**
     * Searches input.text between start and end: anywhere when anchor is 0, otherwise only at
     * start. On a hit it writes the start and end of the first ngroup groups (group 0 is the whole
     * match) into groups, two slots a group, and returns true.
     */
    fun match(input: StringInput, start: Int, end: Int, anchor: Int, groups: IntArray, ngroup: Int): Boolean {
        val matcher = pattern.matcher(input.text).region(start, end)
        if (!(if (anchor == 0) matcher.find() else matcher.lookingAt())) return false
        for (group in 0 until ngroup) {
            groups[2 * group] = matcher.start(group)
            groups[2 * group + 1] = matcher.end(group)
        }
        return true
    }
}
