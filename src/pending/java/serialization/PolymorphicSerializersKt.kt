package serialization

import serialization.encoding.CompositeDecoder
import serialization.encoding.Encoder
import serialization.internal.PolymorphicModule
import serialization.internal.throwSubtypeNotRegistered

/**
 * Picks the serializer for value's runtime class and throws when that subtype is not registered
 * under baseClass.
 */
public fun <T : Any> PolymorphicModule<T>.findPolymorphicSerializer(
    encoder: Encoder,
    value: T
): SerializationStrategy<T> {
    return findPolymorphicSerializerOrNull(encoder, value)
        ?: throwSubtypeNotRegistered(value::class, baseClass)
}

/**
 * klassName may be null; a failed lookup throws instead of returning null.
 */
public fun <T : Any> PolymorphicModule<T>.findPolymorphicDeserializer(
    decoder: CompositeDecoder,
    klassName: String?
): Deserializer<out T> {
    return findPolymorphicDeserializerOrNull(decoder, klassName)
        ?: throwSubtypeNotRegistered(klassName, baseClass)
}
