package codec

import android.os.Parcel
import I7.e_2

/** Decodes values from [parcel]; [type] is the tag that the value was written under. */
class ParcelDecoder(val parcel: Parcel, val type: Int) : e_2
