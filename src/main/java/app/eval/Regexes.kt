package app.eval

import java.util.regex.Pattern

object Regexes {
    private val LIKE_TOKEN = Pattern.compile("[%_]|[^%_]+")

    /**
     * Turns a LIKE pattern into a regex: % matches any run of characters and _ any one character,
     * line breaks included; every other character stands for itself.
     */
    fun escape(like: String): String {
        val regex = StringBuilder("(?s)")
        val tokens = LIKE_TOKEN.matcher(like)
        while (tokens.find()) {
            regex.append(
                when (val token = tokens.group()) {
                    "%" -> ".*"
                    "_" -> "."
                    else -> Pattern.quote(token)
                }
            )
        }
        return regex.toString()
    }
}
