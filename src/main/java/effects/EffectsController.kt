package effects

/** An operation on the effects. */
interface EffectOperation

/** Applies effect operations. */
interface EffectsController {
    fun apply(op: EffectOperation)
}

/** Keeps the operations applied to it, in order. */
class DefaultEffectsController : EffectsController {
    val operations = ArrayList<EffectOperation>()

    override fun apply(op: EffectOperation) {
        // Keeps duplicates and order: an operation applied twice is stored twice.
        operations.add(op)
    }
}
