package serialization

import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder

/**
 * A service that knows how to deserialize instances of type [T] from some format.
 */
public interface Deserializer<T> {

    /**
     * A descriptor instance that provides serial type information for the generated class.
     */
    public val descriptor: SerialDescriptor

    /**
     * Deserializes the given [decoder] into a value of T.
     */
    public fun deserialize(decoder: Decoder): T
}
