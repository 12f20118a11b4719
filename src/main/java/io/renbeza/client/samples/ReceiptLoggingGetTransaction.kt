package io.renbeza.client.samples

import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Transaction
import io.renbeza.client.transaction.GetTransaction
import java.util.Locale

/**
 * Sample callback implementing logging on the [GetTransaction] request as well as dictating the request id.
 * 
 * Because the receipts are localised, passing in the [locale] on creation, will verify the receipt locale is expected.
 * 
 */
class ReceiptLoggingGetTransaction(
        /** An identifier of the request. */
        override val requestId: String,
        /** The locale to expect receipts to be on, or `null` to avoid verification. */
        val locale: Locale?,
        /** The logger to use. */
        val logger: Logger
): GetTransaction {

    /**
     * The request is null when no request id could be obtained, so the message says which step
     * failed.
     */
    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
        val description = if (request == null) 
            "Could not get request id for get transaction: %s" 
        else 
            "Could not get transaction: $request -> %s"
        
        // The trailing %s in the description is filled with the failure.
        logger(failure.asFailureException(request), description, failure)
    }

    override fun onSuccess(request: Request, result: Transaction?) {
        // A null result means no transaction matched the request, not a failure.
        if (result != null){
            val receipt = result.receipt
            if (receipt == null) {
                logger("Got transaction without receipt: %s -> %s", request, result)
                return
            }
            
            // A null locale skips verification, so any receipt locale is logged as expected.
            if (locale == null || locale == receipt.locale){
                logger("Got transaction with localised receipt: %s -> %s -> %s: %s", request, result, receipt.locale, receipt)
            } else {
                logger("Got transaction with localised receipt in different locale: %s -> %s -> %s (%s): %s", request, result, receipt.locale, locale, receipt)
            }
            
            // Both formats are logged whether or not the locale matched.
            logger("Standard receipt format: %s", receipt.format())
            logger("Other receipt format: %s", receipt.format(32, false, '*'))
            
        } else {
            logger("No such transaction: %s", request)
        }
    }
}
