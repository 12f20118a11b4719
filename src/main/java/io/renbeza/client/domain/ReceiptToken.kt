package io.renbeza.client.domain

import io.renbeza.client.meta.ShortLived

/**
 * A token referring to a receipt.
 *
 * @see [Receipt]
 *
 * @property [id] The receipt token, see [token].
 * @property [scheme] The receipt scheme.
 */
@ShortLived
interface ReceiptToken: ReceiptId {

    /**
     * Returns the same value as token, so equality and hashing based on token also cover code
     * reading id.
     */
    @Deprecated("As of 1.5.5, use token", replaceWith = ReplaceWith("token"))
    val id: String get() = token

    val token: String

    val scheme: Scheme

    /**
     * Tokens are compared by value through equals and hashCode, which must stay consistent so
     * tokens work as map keys.
     */
    override fun equals(other: Any?): Boolean

    override fun hashCode(): Int

}
