package app.eval

object ListOps {
    /** True when an item of list is EvalOps.equal to element. */
    fun inListResult(element: ProtoValue, list: List<ProtoValue>): EvalResult =
        EvalResult.ofBoolean(list.any { EvalOps.equal(element, it) })
}
