package H7

/** Descriptor of a serialized type; [i] gives its serial name. */
interface f_2 {
    fun i(): String
}

/** A descriptor with the given serial name. */
fun e(serialName: String): f_2 = object : f_2 {
    override fun i(): String = serialName
}
