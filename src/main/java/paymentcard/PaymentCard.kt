/*
 * An open card type that adds nothing to TransactionDetailMerger.
 */
package paymentcard

import app.rewards.TransactionDetailMerger

public open class PaymentCard : TransactionDetailMerger() {
    
}
