/*
 * Unchecked exception type with no message, cause or members.
 */
package com.melvero.notifications

class TriggerStatusCheckEventNullPointerException : RuntimeException()
