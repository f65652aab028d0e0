package codec

import android.os.Parcel
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.encoding.AbstractEncoder
import kotlinx.serialization.modules.EmptySerializersModule
import kotlinx.serialization.modules.SerializersModule

/** Encodes values into [parcel]; [type] is the tag that each value is written under. */
@OptIn(ExperimentalSerializationApi::class)
class ParcelEncoder(val parcel: Parcel, val type: Int) : AbstractEncoder() {
    override val serializersModule: SerializersModule = EmptySerializersModule()
}
