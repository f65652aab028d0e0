package parcel

import android.os.Parcel
import android.os.Parcelable
import android.util.SparseArray

class ParcelWriter private constructor(private val parcel: Parcel) {

    /** Writes the type tag, the size, then each key and its Parcelable in key order. */
    fun writeSparseArray(type: Int, array: SparseArray<out Parcelable>) {
        parcel.writeInt(type)
        parcel.writeInt(array.size())
        for (i in 0 until array.size()) {
            parcel.writeInt(array.keyAt(i))
            parcel.writeParcelable(array.valueAt(i), 0)
        }
    }

    companion object {
        fun wrap(parcel: Parcel) = ParcelWriter(parcel)
    }
}
