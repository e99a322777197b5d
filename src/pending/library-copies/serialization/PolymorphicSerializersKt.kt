/*
 * Extension helpers on polymorphic serializers that find the concrete subtype serializer for
 * encoding or decoding, and throw instead of returning null.
 */
package serialization

import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.AbstractPolymorphicSerializer
import kotlinx.serialization.internal.throwSubtypeNotRegistered

public fun <T : Any> AbstractPolymorphicSerializer<T>.findPolymorphicSerializer(
    encoder: Encoder,
    value: T
): SerializationStrategy<T> {
    // When nothing is registered for the value's runtime class, this throws through
    // throwSubtypeNotRegistered.
    return findPolymorphicSerializerOrNull(encoder, value)
        ?: throwSubtypeNotRegistered(value::class, baseClass)
}

public fun <T : Any> AbstractPolymorphicSerializer<T>.findPolymorphicDeserializer(
    decoder: CompositeDecoder,
    klassName: String?
): Deserializer<out T> {
    return findPolymorphicDeserializerOrNull(decoder, klassName)
        ?: throwSubtypeNotRegistered(klassName, baseClass)
}
