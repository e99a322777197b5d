package app.data;

/**
 * Thrown when no configuration was read (ConfigRegistry.activeConfig with an empty map); the ConfigRegistry
 * wrappers catch it. Unchecked, so callers need not declare it; it carries no message.
 */
public class ConfigError extends RuntimeException {
}
