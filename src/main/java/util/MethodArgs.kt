package util

import io.flutter.plugin.common.MethodCall

object MethodArgs {
    /** A Dart integer as Long: the codec sends it as Int when it fits 32 bits, else as Long. */
    fun getLong(call: MethodCall, key: String, default: Long): Long =
        call.argument<Number>(key)?.toLong() ?: default
}
