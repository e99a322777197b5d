package app.event

/**
 * Registered through ConfigRegistry.addListener. No caller in the repo names a member, so it has
 * none.
 */
interface ConfigListener
