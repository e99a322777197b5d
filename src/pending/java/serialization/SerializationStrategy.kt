package serialization

import serialization.descriptors.Descriptor
import serialization.encoding.Encoder

/**
 * A service that knows how to serialize instances of type [T] into some format.
 */
public interface SerializationStrategy<T> {

    /**
     * A descriptor instance that provides serial type information for the generated class.
     */
    public val descriptor: Descriptor

    /**
     * Serializes the given [value] into an equivalent representation using the given [encoder].
     */
    public fun serialize(encoder: Encoder, value: T)
}
