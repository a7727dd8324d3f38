package app.eval

/**
 * An immutable value of one ValueKind. Each reader returns the value of its own kind and throws
 * ClassCastException for a value of another kind.
 */
class ProtoValue private constructor(private val kind: ValueKind, private val payload: Any?) {
    fun kind(): ValueKind = kind
    fun booleanValue(): Boolean = payload as Boolean
    fun longValue(): Long = payload as Long
    fun doubleValue(): Double = payload as Double
    fun stringValue(): String = payload as String
    fun arrayValue(): ListValue = payload as ListValue
    fun hasMapValue(): Boolean = kind == ValueKind.MAP
    fun mapValue(): MapValue = payload as MapValue

    /** The items of an ARRAY value, in order. */
    class ListValue(private val values: List<ProtoValue>) {
        fun valuesList(): List<ProtoValue> = values
    }

    /** The fields of a MAP value, by key. */
    class MapValue(private val fields: Map<String, ProtoValue>) {
        fun fieldsMap(): Map<String, ProtoValue> = fields
    }

    companion object {
        fun ofNull() = ProtoValue(ValueKind.NULL, null)
        fun ofBoolean(value: Boolean) = ProtoValue(ValueKind.BOOLEAN, value)
        fun ofInteger(value: Long) = ProtoValue(ValueKind.INTEGER, value)
        fun ofDouble(value: Double) = ProtoValue(ValueKind.DOUBLE, value)
        fun ofString(value: String) = ProtoValue(ValueKind.STRING, value)
        fun ofList(values: List<ProtoValue>) = ProtoValue(ValueKind.ARRAY, ListValue(values.toList()))
        fun ofMap(fields: Map<String, ProtoValue>) = ProtoValue(ValueKind.MAP, MapValue(fields.toMap()))
    }
}
