/*
 * Connects kotlinx.serialization to the parcel codec for SparseArray<Parcelable> without going
 * through the generic element API: it requires the parcel-backed ParcelEncoder or ParcelDecoder,
 * wraps their parcel and hands the whole array to the ParcelWriter or ParcelReader sparse-array
 * routines along with the codec's type. Any other encoder or decoder is rejected with an
 * IllegalArgumentException.
 */
package app.serialization

import android.os.Parcelable
import android.util.SparseArray
import codec.ParcelDecoder
import codec.ParcelEncoder
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import parcel.ParcelReader
import parcel.ParcelWriter

object SparseArrayParcelableSerializer : KSerializer<SparseArray<Parcelable>> {

    /**
     * Declares no elements because the array goes straight to the parcel; its serial name also
     * labels the error messages.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("android.util.SparseArray<android.os.Parcelable>")

    override fun deserialize(decoder: Decoder): SparseArray<Parcelable> {
        if (decoder !is ParcelDecoder) {
            throw IllegalArgumentException(SerializationErrors.unsupportedDecoder(descriptor.serialName, decoder))
        }
        val parcelReader = ParcelReader.wrap(decoder.parcel)
        // Elements are read with Parcelable as their expected class.
        return parcelReader.readSparseArray(decoder.type, Parcelable::class)
    }

    override fun serialize(encoder: Encoder, value: SparseArray<Parcelable>) {
        if (encoder !is ParcelEncoder) {
            throw IllegalArgumentException(SerializationErrors.unsupportedEncoder(descriptor.serialName, encoder))
        }
        val parcelWriter = ParcelWriter.wrap(encoder.parcel)
        parcelWriter.writeSparseArray(encoder.type, value)
    }
}
