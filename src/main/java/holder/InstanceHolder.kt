package holder

/** A holder that nothing in this app fills, so the drawer keeps its plain item positions. */
object InstanceHolder {
    fun get(): Any? = null
}
