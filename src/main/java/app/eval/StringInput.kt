package app.eval

/**
 * The text that a RegexEngine searches.
 */
class StringInput {
    var text: String = ""
}
