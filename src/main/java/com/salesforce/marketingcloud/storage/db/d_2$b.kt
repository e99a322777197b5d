/*
 * Returns a fixed message for a failed database region read.
 */
package com.salesforce.marketingcloud.storage.db

internal object `d_2$b` : () -> String {
  override fun invoke() = "Unable to read region from DB"
}
