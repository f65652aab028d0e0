package I7

/** Encoder: a sink that a serializer writes a value to. */
interface f_2
