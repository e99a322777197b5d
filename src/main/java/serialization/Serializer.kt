/*
 * Declares one contract for types that can be both serialized and deserialized.
 */
package serialization

import kotlinx.serialization.descriptors.SerialDescriptor

/**
 * Combines [Deserializer] and [SerializationStrategy].
 */
public interface Serializer<T> : SerializationStrategy<T>, Deserializer<T> {
    override val descriptor: SerialDescriptor
}
