package collections.internal

/** Throws AssertionError when [condition] is false. */
fun assertCondition(condition: Boolean) {
    if (!condition) throw AssertionError("Assertion failed")
}
