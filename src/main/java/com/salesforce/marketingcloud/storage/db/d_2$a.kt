/*
 * Supplies a fixed message for a failed local inbox-message read.
 */
package com.salesforce.marketingcloud.storage.db

internal object `d_2$a` : () -> String {
  override fun invoke(): String = "Failed to read InboxMessage from our local storage."
}
