/*
 * Reads back from a Parcel a SparseArray written by ParcelWriter.writeSparseArray, through a
 * reader made only by wrap. The stored type tag must equal the caller's, and then a size follows,
 * then that many key and Parcelable pairs.
 */
package parcel

import android.os.Parcel
import android.os.Parcelable
import android.util.SparseArray
import kotlin.reflect.KClass

class ParcelReader private constructor(private val parcel: Parcel) {

    /** Reads what [ParcelWriter.writeSparseArray] wrote under the same type tag. */
    fun <T : Parcelable> readSparseArray(type: Int, elementClass: KClass<T>): SparseArray<T> {
        val written = parcel.readInt()
        // A mismatched tag throws IllegalArgumentException naming both tags.
        require(written == type) { "Expected a SparseArray of type $type, found type $written" }
        val size = parcel.readInt()
        val array = SparseArray<T>(size)
        repeat(size) {
            val key = parcel.readInt()
            array.append(key, parcel.readParcelable(elementClass.java.classLoader, elementClass.java))
        }
        return array
    }

    companion object {
        fun wrap(parcel: Parcel) = ParcelReader(parcel)
    }
}
