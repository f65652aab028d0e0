package codec

import android.os.Parcel
import I7.f_2

/** Encodes values into [parcel]; [type] is the tag that each value is written under. */
class ParcelEncoder(val parcel: Parcel, val type: Int) : f_2
