/*
 * Declares an unchecked exception type that carries no message or cause.
 */
package com.melvero.permissionlocation

class PermissionLocationActionHandlerNullPointerException : RuntimeException()
