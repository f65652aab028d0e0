/*
 * Builds the error messages for a serializer handed a non-Parcel encoder or decoder, naming the
 * serial name and the JVM name of the class it actually got.
 */
package app.serialization

import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object SerializationErrors {
    fun unsupportedDecoder(serialName: String, decoder: Decoder): String =
        "$serialName can only be decoded by a ParcelDecoder, not by ${decoder::class.java.name}"

    fun unsupportedEncoder(serialName: String, encoder: Encoder): String =
        "$serialName can only be encoded by a ParcelEncoder, not by ${encoder::class.java.name}"
}
