package io.renbeza.client

import io.renbeza.client.domain.Acquirer
import io.renbeza.client.domain.Aid
import io.renbeza.client.domain.PaymentServiceProvider
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.RenbezaTarget
import io.renbeza.client.domain.Store
import io.renbeza.client.meta.Compatibility
import io.renbeza.client.meta.Outcome
import io.renbeza.client.meta.RenbezaApp

import java.util.Currency
import java.util.Locale

/**
 * Capabilities of a connected [Client].
 *
 * @see Client.isReady
 */
interface Capabilities : Output {

    /**
     * Unique terminal ID.
     */
    @Compatibility(version = "1.4.2", operator = RenbezaApp.LessThan, outcome = Outcome.NULL)
    val terminalId: String?

    /**
     * Descriptor that identifies the service.
     */
    val descriptor: Descriptor

    /**
     * Configured Renbeza store associated for the app.
     */
    val store: Store

    /**
     * Is ready for point-of-sales operation?
     */
    val readiness: Readiness

    /**
     * Active acquirer.
     */
    @Compatibility(version = "1.5.0", operator = RenbezaApp.LessThan, outcome = Outcome.NULL)
    val acquirer: Acquirer?

    /**
     * Active Payment Service Provider.
     */
    @Compatibility(version = "1.8.0", operator = RenbezaApp.LessThan, outcome = Outcome.NULL)
    val paymentServiceProvider: PaymentServiceProvider?

    /**
     * Default (primary) card scheme.
     */
    val defaultScheme: Scheme

    /**
     * Supported card schemes.
     */
    val supportedSchemes: Set<Scheme>

    /**
     * Supported application IDs (AID).
     *
     * Map key is used to lookup corresponding [Aid].
     */
    val supportedApplicationIds: Map<String, Aid?>

    /**
     * Supported locales.
     */
    @Compatibility.Container(
            Compatibility(version = "1.8.0", operator = RenbezaApp.LessThan, outcome = Outcome.UNSUPPORTED, note = "except for 'defaultLocale'"),
            Compatibility(version = "2.2.4", operator = RenbezaApp.LessThan, outcome = Outcome.SUPPORTED, note = "limited"))
    /**
     * Before 1.8.0 of the app only the default locale is reported, and before 2.2.4 the set may be
     * limited.
     */
    val supportedLocales: Set<Locale>

    /**
     * Supported ISO 4217 currencies.
     */
    val supportedCurrencies: Set<Currency>

    /**
     * Supported actions for this client instance.
     */
    val supportedActions: Map<Class<out Action<*>>, ClientCompatibility?>

    /**
     * Client privileges.
     */
    val privileges: Set<Privilege>

    /**
     * Is currently authenticated?
     */
    @Deprecated("As of 1.5.4, use Readiness.authenticated", ReplaceWith("readiness.authenticated"))
    @Compatibility(version = "1.5.0", operator = RenbezaApp.LessThan, outcome = Outcome.NULL)
    val authenticated: Boolean?

    /**
     * Is secured-app locked?
     */
    @Deprecated("As of 1.5.4, use Readiness.locked", ReplaceWith("readiness.locked"))
    @Compatibility(version = "1.5.0", operator = RenbezaApp.LessThan, outcome = Outcome.NULL)
    val locked: Boolean?

    /**
     * Compatibility flags of the connected app.
     */
    val compatibility: ClientCompatibility

    /**
     * Grace interval during which a call to [Client.cancel] is maintained.
     */
    val cancellationInterval: Long

    /**
     * Invoked target
     */
    val target: RenbezaTarget

    /**
     * @exclude
     */
    override fun <T> toOutput(type: OutputType<T>, index: Int?, logLevel: Int?, tag: String?): T

    /**
     * @exclude
     */
    fun contains(privilege: Privilege): Boolean

    /**
     * @exclude
     */
    fun contains(action: Class<out Action<*>>): Boolean

    /**
     * @exclude
     */
    operator fun get(aid: String): Aid?

    /**
     * @exclude
     */
    operator fun get(aid: String, default: Aid) = this[aid] ?: default

    /**
     * @exclude
     */
    operator fun get(schemeId: Int?): Scheme?

    /**
     * @exclude
     */
    operator fun get(schemeId: Int?, default: Scheme) = this[schemeId] ?: default

    /**
     * @exclude
     */
    override fun immutable(): Boolean

}
