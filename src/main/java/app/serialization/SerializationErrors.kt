package app.serialization

import I7.e_2
import I7.f_2

object SerializationErrors {
    fun unsupportedDecoder(serialName: String, decoder: e_2): String =
        "$serialName can only be decoded by a ParcelDecoder, not by ${decoder::class.java.name}"

    fun unsupportedEncoder(serialName: String, encoder: f_2): String =
        "$serialName can only be encoded by a ParcelEncoder, not by ${encoder::class.java.name}"
}
