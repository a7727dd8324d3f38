package app.eval

object EvalOps {
    /** The reserved key of a map that stands for a value of another type. */
    private const val TYPE_KEY = "__type__"

    /**
     * Two missing values are equal, one missing is not. NULL equals NULL, lists are equal item by
     * item and maps key by key. Numbers, strings and booleans are equal when Comparisons.compare
     * finds them EQUAL, so 1 equals 1.0, NaN equals nothing and other mixed kinds are unequal.
     */
    fun equal(a: ProtoValue?, b: ProtoValue?): Boolean {
        if (a == null || b == null) return a == null && b == null
        return when (a.kind()) {
            ValueKind.NULL -> b.kind() == ValueKind.NULL
            ValueKind.ARRAY -> b.kind() == ValueKind.ARRAY && listsEqual(a.arrayValue().valuesList(), b.arrayValue().valuesList())
            ValueKind.MAP -> b.kind() == ValueKind.MAP && mapsEqual(a.mapValue().fieldsMap(), b.mapValue().fieldsMap())
            else -> Comparisons.compare(a, b) == EvalComparison.EQUAL
        }
    }

    /** True for a map whose fields hold the reserved key __type__. */
    fun isSpecialMap(value: ProtoValue): Boolean =
        value.hasMapValue() && value.mapValue().fieldsMap().containsKey(TYPE_KEY)

    private fun listsEqual(a: List<ProtoValue>, b: List<ProtoValue>) =
        a.size == b.size && a.indices.all { equal(a[it], b[it]) }

    private fun mapsEqual(a: Map<String, ProtoValue>, b: Map<String, ProtoValue>) =
        a.keys == b.keys && a.all { (key, value) -> equal(value, b[key]) }
}
