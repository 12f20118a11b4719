/*
 * Declares a recorded payment transaction as the client sees it. It holds request, store, terminal
 * and batch identity, card and CVM details, amount, type and state, and acquirer data, and it
 * links to its receipt, loyalty token and store. It is also an Output and can be ordered through
 * compareTo. Compatibility annotations mark the members that yield null or a default on Renbeza
 * apps older than the stated version, so a non-null Kotlin type does not guarantee a value there.
 */
package io.renbeza.client.domain

import android.os.PersistableBundle
import io.renbeza.client.Entity
import io.renbeza.client.Output
import io.renbeza.client.OutputType
import io.renbeza.client.Tier
import io.renbeza.client.meta.Compatibility
import io.renbeza.client.meta.Outcome
import io.renbeza.client.meta.RenbezaApp

interface Transaction: Pos, Output, Comparable<Transaction> {
    fun getRequestId(): String

    /**
     * The type is non-null, yet this is marked to yield null on apps below 1.5.0. The same holds
     * for batchType, acquirerStoreId and acquirer.
     */
    @Compatibility(version = "1.5.0", operator = RenbezaApp.LessThan, outcome = Outcome.NULL)
    val posReferenceNumber: String

    fun getStoreId(): Long
    fun getTerminalId(): String
    fun getBatchNumber(): String?

    @Compatibility(version = "1.5.0", operator = RenbezaApp.LessThan, outcome = Outcome.NULL)
    val batchType: io.renbeza.client.domain.BatchType

    fun getDate(): Long

    /**
     * Unlike the NULL-outcome members, this one falls back to a default on older apps, and the
     * note limits that to cases where no receipt is available.
     */
    @Compatibility(version = "1.4.0", operator = RenbezaApp.LessThan, outcome = Outcome.DEFAULT, note = "if receipt is not available")
    val auditNumber: String?

    fun getPartialPan(): String
    fun getCvm(): io.renbeza.client.domain.TransactionCvm
    fun getScheme(): io.renbeza.client.domain.Scheme

    /**
     * This simply returns receiptToken, so the two are always null together.
     */
    @Deprecated("As of 1.5.5, use receiptToken", replaceWith = ReplaceWith("receiptToken"))
    val receiptId: io.renbeza.client.domain.ReceiptToken? get() = receiptToken

    @Compatibility(version = "1.4.2", operator = RenbezaApp.LessThan, outcome = Outcome.NULL)
    val receiptToken: io.renbeza.client.domain.ReceiptToken?

    @Deprecated("As of 1.5.5, use loyaltyToken", replaceWith = ReplaceWith("loyaltyToken"))
    val loyaltyId: io.renbeza.client.domain.LoyaltyToken? get() = loyaltyToken

    val loyaltyToken: io.renbeza.client.domain.LoyaltyToken?
    fun getAmount(): io.renbeza.client.domain.Amount
    fun getAid(): io.renbeza.client.domain.Aid
    fun getType(): io.renbeza.client.domain.TransactionType
    fun getState(): io.renbeza.client.domain.TransactionState

    @Compatibility(version = "1.5.0", operator = RenbezaApp.LessThan, outcome = Outcome.NULL)
    val acquirerStoreId: String

    @Compatibility(version = "1.5.0", operator = RenbezaApp.LessThan, outcome = Outcome.NULL)
    val acquirer: io.renbeza.client.domain.Acquirer

    /**
     * cardToken and cardStored are both nullable and both marked null below 1.8.0, so a null here
     * alone cannot tell an old app apart from a missing value.
     */
    @Compatibility(version = "1.8.0", operator = RenbezaApp.LessThan, outcome = Outcome.NULL)
    val cardToken: io.renbeza.client.domain.CardToken?

    @Compatibility(version = "1.8.0", operator = RenbezaApp.LessThan, outcome = Outcome.NULL)
    val cardStored: Boolean?

    fun getStore(): io.renbeza.client.domain.Store
    fun getOrigin(): Tier
    fun getEntity(): Entity
    /**
     * This is nullable, so a transaction can exist without a receipt; check it before reading
     * receipt fields.
     */
    fun getReceipt(): io.renbeza.client.domain.Receipt?

    /**
     * The payment account reference (PAR).
     */
    @Compatibility(version = "2.2.4", operator = RenbezaApp.GreaterOrEqualThan)
    val par: String

    @Deprecated("As of 1.4.0, use Transaction.posData", replaceWith = ReplaceWith("posData"))
    val appData: PersistableBundle

    @Compatibility(version = "2.1.0", operator = RenbezaApp.LessThan, outcome = Outcome.NULL)
    val surcharge: Long?


    override fun <T: Any> toOutput(type: OutputType<T>, index: Int?, logLevel: Int?, tag: String?): T

    override fun compareTo(other: Transaction): Int

    override fun equals(other: Any?): Boolean

    override fun hashCode(): Int

    override fun toString(): String

    override fun immutable(): Boolean

}
