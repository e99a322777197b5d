package serialization

import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Encoder

/**
 * A service that knows how to serialize instances of type [T] into some format.
 */
public interface SerializationStrategy<T> {

    /**
     * A descriptor instance that provides serial type information for the generated class.
     */
    public val descriptor: SerialDescriptor

    /**
     * Serializes the given [value] into an equivalent representation using the given [encoder].
     */
    public fun serialize(encoder: Encoder, value: T)
}
