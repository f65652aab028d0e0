package codec

import android.os.Parcel
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.AbstractDecoder
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.modules.EmptySerializersModule
import kotlinx.serialization.modules.SerializersModule

/**
 * Decodes values from [parcel]; [type] is the tag that the value was written under. Serializers
 * that take a ParcelDecoder read the parcel themselves, so it decodes no elements of its own.
 */
@OptIn(ExperimentalSerializationApi::class)
class ParcelDecoder(val parcel: Parcel, val type: Int) : AbstractDecoder() {
    override val serializersModule: SerializersModule = EmptySerializersModule()

    override fun decodeElementIndex(descriptor: SerialDescriptor): Int = CompositeDecoder.DECODE_DONE
}
