/*
 * Robolectric tests for SparseArrayParcelableSerializer. One test sends an array through a real
 * Parcel with ParcelEncoder and ParcelDecoder and reads it back. It then rereads the same bytes
 * under a different type tag and expects a failure. The other test checks that plain encoders and
 * decoders are refused with the exact SerializationErrors messages. The fixture puts a Point at
 * key 3 and a Rect at key 40, so key order and both concrete Parcelable types are checked.
 */
package app.serialization

import android.graphics.Point
import android.graphics.Rect
import android.os.Parcel
import android.os.Parcelable
import android.util.SparseArray
import codec.ParcelDecoder
import codec.ParcelEncoder
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.AbstractDecoder
import kotlinx.serialization.encoding.AbstractEncoder
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.modules.EmptySerializersModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
@OptIn(ExperimentalSerializationApi::class)
class SparseArrayParcelableSerializerTest {
    /**
     * One parcel serves both reads in the round-trip test, so each read first rewinds it.
     */
    private val parcel = Parcel.obtain()
    private val array = SparseArray<Parcelable>().apply {
        put(3, Point(1, 2))
        put(40, Rect(0, 0, 4, 5))
    }

    @Test
    fun sparseArrayGoesThroughTheParcelAndBack() {
        SparseArrayParcelableSerializer.serialize(ParcelEncoder(parcel, 7), array)
        // Writing left the position at the end of the data; without this rewind the decoder would
        // start reading past what was written.
        parcel.setDataPosition(0)
        val back = SparseArrayParcelableSerializer.deserialize(ParcelDecoder(parcel, 7))
        assertEquals(listOf(3, 40), (0 until back.size()).map { back.keyAt(it) })
        assertEquals(listOf(Point(1, 2), Rect(0, 0, 4, 5)), (0 until back.size()).map { back.valueAt(it) })

        // Rereads the same bytes with tag 8 where 7 was written, which must throw
        // IllegalArgumentException.
        parcel.setDataPosition(0)
        assertThrows(IllegalArgumentException::class.java) {
            SparseArrayParcelableSerializer.deserialize(ParcelDecoder(parcel, 8))
        }
    }

    @Test
    fun otherDecodersAndEncodersAreRefused() {
        val name = SparseArrayParcelableSerializer.descriptor.serialName
        // A bare decoder that is not a ParcelDecoder; the expected message names its anonymous
        // class.
        val decoder = object : AbstractDecoder() {
            override val serializersModule = EmptySerializersModule()
            override fun decodeElementIndex(descriptor: SerialDescriptor) = CompositeDecoder.DECODE_DONE
        }
        val encoder = object : AbstractEncoder() {
            override val serializersModule = EmptySerializersModule()
        }
        val decoding = assertThrows(IllegalArgumentException::class.java) {
            SparseArrayParcelableSerializer.deserialize(decoder)
        }
        // The message must match exactly, including the runtime class name of the refused decoder.
        assertEquals(SerializationErrors.unsupportedDecoder(name, decoder), decoding.message)
        val encoding = assertThrows(IllegalArgumentException::class.java) {
            SparseArrayParcelableSerializer.serialize(encoder, array)
        }
        assertEquals(SerializationErrors.unsupportedEncoder(name, encoder), encoding.message)
    }
}
