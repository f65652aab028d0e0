package app.serialization

import android.os.Parcelable
import android.util.SparseArray
import codec.ParcelDecoder
import codec.ParcelEncoder
import parcel.ParcelReader
import parcel.ParcelWriter

object SparseArrayParcelableSerializer : F7.b_2<SparseArray<Parcelable>> {

    override val descriptor: H7.f_2 = H7.e("android.util.SparseArray<android.os.Parcelable>")

    override fun deserialize(decoder: I7.e_2): SparseArray<Parcelable> {
        // The value is read straight from the decoder's parcel, so only a ParcelDecoder works; any
        // other decoder gets IllegalArgumentException.
        if (decoder !is ParcelDecoder) {
            throw IllegalArgumentException(SerializationErrors.unsupportedDecoder(descriptor.i(), decoder))
        }
        val parcelReader = ParcelReader.wrap(decoder.parcel)
        return parcelReader.readSparseArray(decoder.type, Parcelable::class)
    }

    override fun serialize(encoder: I7.f_2, value: SparseArray<Parcelable>) {
        // Likewise, only a ParcelEncoder has a parcel to write to.
        if (encoder !is ParcelEncoder) {
            throw IllegalArgumentException(SerializationErrors.unsupportedEncoder(descriptor.i(), encoder))
        }
        val parcelWriter = ParcelWriter.wrap(encoder.parcel)
        parcelWriter.writeSparseArray(encoder.type, value)
    }
}
