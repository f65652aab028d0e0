package F7

import H7.f_2
import I7.e_2

/** Serializer: writes a T through an encoder and reads it back through a decoder. */
interface b_2<T> {
    val descriptor: f_2

    fun deserialize(decoder: e_2): T

    fun serialize(encoder: I7.f_2, value: T)
}
