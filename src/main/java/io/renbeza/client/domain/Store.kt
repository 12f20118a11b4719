package io.renbeza.client.domain

import io.renbeza.client.Output
import io.renbeza.client.OutputType
import io.renbeza.client.meta.Compatibility
import io.renbeza.client.meta.Outcome
import io.renbeza.client.meta.RenbezaApp
import java.util.TimeZone

/**
 * Represents the current store.
 *
 * @property [id] The store id.
 * @property [name] The store name.
 * @property [address] The street address.
 * @property [city] The city.
 * @property [zip] The zip code.
 * @property [country] The [io.renbeza.client.domain.Country].
 * @property [phone] The phone number.
 * @property [businessRegistrationNumber] The business registration number.
 * @property [acquirerStoreId] The store id at the acquirer.
 * @property [timeZone] The store's time zone.
 */
interface Store: Output, Comparable<Store> {
    fun getId(): Long
    fun getName(): String
    fun getAddress(): String
    fun getCity(): String
    fun getZip(): String
    fun getCountry(): Country?
    @Compatibility(version = "1.5.0", operator = RenbezaApp.LessThan, outcome = Outcome.NULL)
    val phone: String
    @Compatibility(version = "1.5.0", operator = RenbezaApp.LessThan, outcome = Outcome.NULL)
    val businessRegistrationNumber: String
    @Compatibility(version = "1.5.0", operator = RenbezaApp.LessThan, outcome = Outcome.NULL)
    val acquirerStoreId: String
    /**
     * timeZone also returns null on older apps, so date rendering that relies on it needs a
     * fallback.
     */
    @Compatibility(version = "1.7.0", operator = RenbezaApp.LessThan, outcome = Outcome.NULL)
    val timeZone: TimeZone

    override fun <T: Any> toOutput(type: OutputType<T>, index: Int?, logLevel: Int?, tag: String?): T

    /**
     * Ordering must stay consistent with equals when stores are kept in sorted collections.
     */
    override fun compareTo(other: Store): Int

    override fun equals(other: Any?): Boolean

    override fun hashCode(): Int

    override fun toString(): String

    override fun immutable(): Boolean

}
