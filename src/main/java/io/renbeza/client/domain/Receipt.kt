/*
 * Declares the contract for a payment receipt. It carries request and template identity, locale,
 * token, entity and store, and renders text for the whole receipt or for one field, block or row.
 * The companion Keys uses reflection to gather the FIELD_, BLOCK_ and ROW_ constants below into
 * sets that are built lazily. Keys also works as an Iterable and membership test over the field
 * keys, so `"AMOUNT" in Receipt` and `for (key in Receipt)` both work. Several members are
 * annotated to yield null on older Renbeza apps even where the Kotlin type is non-null.
 */
package io.renbeza.client.domain

import io.renbeza.client.Entity
import io.renbeza.client.Output
import io.renbeza.client.OutputType
import io.renbeza.client.meta.Compatibility
import io.renbeza.client.meta.Outcome
import io.renbeza.client.meta.RenbezaApp
import java.util.Locale

/**
 *
 * @property [format] the fields formatted into text lines by blocks. The parameter [width] specifies the line width.
 * The parameter [blockSeparator] specifies the character inserted between blocks.
 *
 * @see [minWidthInChars]
 * @see [rows]
 */
interface Receipt: Pos, Output {

    val requestId: String
    val templateId: String
    val locale: Locale

    /**
     * The default getter just returns receiptToken, so it also yields null on the older apps. The
     * token is returned as a ReceiptId because ReceiptToken extends ReceiptId.
     */
    @Deprecated("As of 1.5.5, use receiptToken", replaceWith = ReplaceWith("receiptToken"))
    val receiptId: ReceiptId get() = receiptToken

    /**
     * Against a Renbeza app older than the version given, this yields null despite the non-null
     * type, so callers should guard for it.
     */
    @Compatibility(version = "1.4.2", operator = RenbezaApp.LessThan, outcome = Outcome.NULL)
    val receiptToken: ReceiptToken

    val entity: Entity

    val store: Store


    /**
     * Kotlin forbids overrides from redeclaring default values, so every implementation gets these
     * same defaults when a caller omits them: no explicit width, the store included, and '-'
     * between blocks.
     */
    fun format(width: Int? = null, includeStore: Boolean = true, blockSeparator: Char? = '-'): String

    /**
     * @see [rows]
     */
    fun get(field: String): String?

    fun get(block: Char, width: Int? = null): String

    /**
     * @see [rows]
     */
    fun get(row: Int, width: Int? = null): String

    fun name(field: String): String

    /**
     * The number of rows of the receipt, used in [get].
     *
     * @see [get]
     * @see [minWidthInChars]
     */
    fun getRows(): Int

    /**
     * The minimum length of a line for the text output.
     */
    val minWidthInChars: Int

    fun getScheme(): Scheme

    override fun <T: Any> toOutput(type: OutputType<T>, index: Int?, logLevel: Int?, tag: String?): T

    override fun immutable(): Boolean

    override fun toString(): String

    companion object Keys: Iterable<String> {

        // The key sets are collected from the constants declared below
        private val fieldsLazy = lazy(LazyThreadSafetyMode.PUBLICATION) {
            // Class.fields returns public static fields, including those of superinterfaces such
            // as Pos and Output, so any FIELD_-prefixed constant there joins the set too. The cast
            // throws ClassCastException if a matching field is not a String.
            Receipt::class.java.fields.filter { it.name.startsWith("FIELD_") }.map { it.get(null) as String }.toSet()
        }
        /**
         * PUBLICATION mode lets concurrent first readers each run the reflection, but all of them
         * then see the single value stored first. Later reads never repeat the scan.
         */
        @JvmStatic
        val fields: Set<String> get() = fieldsLazy.value
        /**
         * Membership is plain String equality, so "CVM_USED" in Receipt is true but "cvm_used" in
         * Receipt is false.
         */
        @JvmStatic
        operator fun contains(field: String) = field in fields
        /**
         * Iteration follows the order Class.fields returns, which Java leaves unspecified, so
         * callers should not depend on key order.
         */
        override fun iterator() = fields.iterator()

        private val rowsLazy = lazy(LazyThreadSafetyMode.PUBLICATION) {
            // getInt widens each ROW_ value to int, and it throws IllegalArgumentException for a
            // ROW_-prefixed field that cannot be widened.
            Receipt::class.java.fields.filter { it.name.startsWith("ROW_") }.map { it.getInt(null) }.toSet()
        }
        /**
         * The members of this set are the ROW_ constant values themselves, not the numbers 1 to 15
         * that appear in their names.
         */
        @Deprecated("As of 1.5.0, this set is only for Nets as different acquirers can have different receipt formats")
        @JvmStatic
        val rows: Set<Int> get() = rowsLazy.value

        private val blocksLazy = lazy(LazyThreadSafetyMode.PUBLICATION) {
            Receipt::class.java.fields.filter { it.name.startsWith("BLOCK_") }.map { it.getChar(null) }.toSet()
        }
        @JvmStatic
        val blocks: Set<Char> get() = blocksLazy.value

        /**
         * No set collects this constant because its name has no matching prefix. The instance
         * minWidthInChars can differ per receipt.
         */
        @Deprecated("As of 1.5.0, this width is only for Nets as different acquirers can have different receipt formats", ReplaceWith("minWidthInChars"))
        const val MIN_WIDTH_IN_CHARS = 24

        // AMOUNTS

        const val FIELD_AMOUNT = "AMOUNT"

        const val FIELD_MONETARY_VALUE = "MONETARY_VALUE"

        const val FIELD_CURRENCY = "CURRENCY"

        const val FIELD_MN = "MN"

        /**
         * The subtotal and surcharge keys starting here are marked to yield null on apps below
         * 2.1.0, so lookups by them need a null check on those apps.
         */
        @Compatibility(version = "2.1.0", operator = RenbezaApp.LessThan, outcome = Outcome.NULL)
        const val FIELD_AMOUNT_SUBTOTAL = "AMOUNT_SUBTOTAL"

        @Compatibility(version = "2.1.0", operator = RenbezaApp.LessThan, outcome = Outcome.NULL)
        const val FIELD_MONETARY_VALUE_SUBTOTAL = "MONETARY_VALUE_SUBTOTAL"

        @Compatibility(version = "2.1.0", operator = RenbezaApp.LessThan, outcome = Outcome.NULL)
        const val FIELD_AMOUNT_SURCHARGE = "AMOUNT_SURCHARGE"

        @Compatibility(version = "2.1.0", operator = RenbezaApp.LessThan, outcome = Outcome.NULL)
        const val FIELD_MONETARY_VALUE_SURCHARGE = "MONETARY_VALUE_SURCHARGE"

        // STORE

        /**
         * The [store.name].
         *
         * @see [store]
         * @see [Store.name]
         */
        const val FIELD_STORE_NAME = "STORE_NAME"

        /**
         * The [store.address].
         *
         * @see [store]
         * @see [Store.address]
         */
        const val FIELD_STORE_ADDRESS = "STORE_ADDRESS"

        /**
         * The [store.city].
         *
         * @see [store]
         * @see [Store.city]
         */
        const val FIELD_STORE_CITY = "STORE_CITY"

        /**
         * The [store.zip].
         *
         * @see [store]
         * @see [Store.zip]
         */
        const val FIELD_STORE_ZIP = "STORE_ZIP"

        /**
         * The [store.country].
         *
         * @see [store]
         * @see [Store.country]
         */
        const val FIELD_STORE_COUNTRY = "STORE_COUNTRY"

        /**
         * The [store.phone].
         *
         * @see [store]
         * @see [Store.phone]
         */
        const val FIELD_STORE_PHONE = "STORE_PHONE"

        /**
         * The [store.businessRegistrationNumber].
         *
         * @see [store]
         * @see [Store.businessRegistrationNumber]
         */
        const val FIELD_STORE_BRN = "STORE_BRN"

        // CARD

        const val FIELD_PARTIAL_PAN = "PARTIAL_PAN"

        const val FIELD_ARC = "ARC"

        const val FIELD_CVM_USED = "CVM_USED"

        /**
         * Deprecated keys such as this one and SVPA stay in fields, because the reflection filters
         * only by name prefix and ignores annotations.
         */
        @Deprecated("As of 1.5.0, use FIELD_CVM_USED", replaceWith = ReplaceWith("FIELD_CVM_USED"))
        const val FIELD_PIN_USED = "PIN_USED"

        const val FIELD_CONTACTLESS_USED = "CONTACTLESS_USED"

        const val FIELD_ATERM = "ATERM"

        @Deprecated("As of 1.5.0, use FIELD_ATERM", replaceWith = ReplaceWith("FIELD_ATERM"))
        const val FIELD_SVPA = "SVPA"

        const val FIELD_CARD_SCHEME = "CARD_SCHEME"

        const val FIELD_CARD_NAME = "CARD_NAME"


        // POS

        const val FIELD_TYPE = "TYPE"

        const val FIELD_TERM = "TERM"

        const val FIELD_DATE = "DATE"

        const val FIELD_TIME = "TIME"

        const val FIELD_AED = "AED"

        const val FIELD_STAN = "STAN"

        const val FIELD_AC = "AC"

        const val FIELD_AMN = "AMN"

        const val FIELD_AI = "AI"

        const val FIELD_ATC = "ATC"

        const val FIELD_TCC = "TCC"

        const val FIELD_PSN = "PSN"

        const val FIELD_AUTH_RESULT = "AUTH_RESULT"

        const val FIELD_AUTH_CODE = "AUTH_CODE"

        // CARD

        const val FIELD_AID = "AID"


        // BLOCKS

        const val BLOCK_A = 'A'

        const val BLOCK_B = 'B'

        /**
         * blocks collects these Char keys by their BLOCK_ prefix. They have the same type that
         * get(block, width) takes.
         */
        const val BLOCK_S = 'S'

        // ROWS

        @Deprecated("As of 1.5.0, this row is only for Nets as different acquirers can have different receipt formats")
        const val ROW_1 = 0x06060606

        /**
         * getInt passes each ROW_ value into rows unchanged. Treat the values as opaque keys; a
         * new row joins the set just by using the ROW_ prefix with an Int value.
         */
        @Deprecated("As of 1.5.0, this row is only for Nets as different acquirers can have different receipt formats")
        const val ROW_2 = 0x08080808

        @Deprecated("As of 1.5.0, this row is only for Nets as different acquirers can have different receipt formats")
        const val ROW_3 = 0x0b0b0b0b

        @Deprecated("As of 1.5.0, this row is only for Nets as different acquirers can have different receipt formats")
        const val ROW_4 = 0x0c0c0c0c

        @Deprecated("As of 1.5.0, this row is only for Nets as different acquirers can have different receipt formats")
        const val ROW_5 = 0x0d0d0d0d

        @Deprecated("As of 1.5.0, this row is only for Nets as different acquirers can have different receipt formats")
        const val ROW_6 = 0x0e0e0e0e

        @Deprecated("As of 1.5.0, this row is only for Nets as different acquirers can have different receipt formats")
        const val ROW_7 = 0x0f0f0f0f

        @Deprecated("As of 1.5.0, this row is only for Nets as different acquirers can have different receipt formats")
        const val ROW_8 = 0x10101010

        @Deprecated("As of 1.5.0, this row is only for Nets as different acquirers can have different receipt formats")
        const val ROW_9 = 0x12121212

        @Deprecated("As of 1.5.0, this row is only for Nets as different acquirers can have different receipt formats")
        const val ROW_10 = 0x13131313

        @Deprecated("As of 1.5.0, this row is only for Nets as different acquirers can have different receipt formats")
        const val ROW_11 = 0x14141414

        @Deprecated("As of 1.5.0, this row is only for Nets as different acquirers can have different receipt formats")
        const val ROW_12 = 0x15151515

        @Deprecated("As of 1.5.0, this row is only for Nets as different acquirers can have different receipt formats")
        const val ROW_13 = 0x16161616

        @Deprecated("As of 1.5.0, this row is only for Nets as different acquirers can have different receipt formats")
        const val ROW_14 = 0x17171717

        /**
         * The fifteen ROW_ values declared here are all distinct, so rows holds fifteen entries
         * unless a superinterface adds matching fields.
         */
        @Deprecated("As of 1.5.0, this row is only for Nets as different acquirers can have different receipt formats")
        const val ROW_15 = 0x18181818

    }

}
