package I7

/** Decoder: a source that a serializer reads a value from. */
interface e_2
