package serialization

/**
 * General serialization exception.
 * Intended to be inherited by specific serialization exception types.
 */
public open class SerializationException(message: String) : IllegalArgumentException(message)
