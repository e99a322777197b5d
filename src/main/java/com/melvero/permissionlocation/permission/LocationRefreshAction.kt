/*
 * After a permission result, fetches the current location, then fires the permission-available and
 * rationale events; serves as a completion callback.
 */
package com.melvero.permissionlocation.permission

import com.melvero.common.event.EventManager
import com.melvero.permissionlocation.PermissionLocationInit

internal object LocationRefreshAction : () -> Unit {
    override fun invoke() {
        val locationHelper = PermissionLocationInit.locationHelper
        locationHelper.getCurrentLocation()
        EventManager.executeEvent("LocationPermissionAvailable")
        EventManager.executeEvent("LocationRationale")
    }
}
