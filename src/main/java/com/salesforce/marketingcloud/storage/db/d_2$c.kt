/*
 * Supplies a fixed message for an inbox update that failed.
 */
package com.salesforce.marketingcloud.storage.db

internal object `d_2$c` : () -> String {
  override fun invoke(): String =
    "Unable to create ContentValues for InboxMessage.  Update failed"
}
