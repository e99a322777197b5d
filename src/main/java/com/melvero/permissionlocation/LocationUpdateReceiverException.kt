/*
 * Unchecked exception type with no message, cause or members.
 */
package com.melvero.permissionlocation

class LocationUpdateReceiverException : RuntimeException()
