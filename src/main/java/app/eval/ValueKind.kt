package app.eval

/**
 * The kind of a ProtoValue. The kind maps below are indexed by ordinal.
 */
enum class ValueKind {
    NULL,
    BOOLEAN,
    INTEGER,
    DOUBLE,
    ARRAY,
    STRING,
    MAP
}

/** Arithmetic classes by kind ordinal: 1 null, 2 list, 5 integer, 6 real, 0 anything else. */
val ARITH_KIND_MAP: IntArray = ValueKind.entries.map {
    when (it) {
        ValueKind.NULL -> 1
        ValueKind.ARRAY -> 2
        ValueKind.INTEGER -> 5
        ValueKind.DOUBLE -> 6
        else -> 0
    }
}.toIntArray()

/** String operands by kind ordinal: 1 for null, 0 for every other kind. */
val STRING_KIND_MAP: IntArray = ValueKind.entries.map { if (it == ValueKind.NULL) 1 else 0 }.toIntArray()

/** Map keys by kind ordinal: 1 for a string, 0 for every other kind. */
val KEY_KIND_MAP: IntArray = ValueKind.entries.map { if (it == ValueKind.STRING) 1 else 0 }.toIntArray()
