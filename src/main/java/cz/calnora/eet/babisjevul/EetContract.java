package cz.calnora.eet.babisjevul;

import android.provider.BaseColumns;

/**
 * Table and column names shared by EetDbHelper and the code that reads and writes the database.
 */
final class EetContract {

  private EetContract() {}

  /**
   * One row per receipt; _ID comes from BaseColumns.
   */
  public static class ReceiptEntry implements BaseColumns {
    public static final String TABLE_NAME               = "receipts";
    public static final String TYPE                     = "type";
    public static final String DATETIME                 = "datetime";
    public static final String NUMBER                   = "number";
    public static final String STORNO_NUMBER            = "storno_number";
    public static final String IS_CANCELED              = "is_canceled";
    public static final String SUM                      = "sum";
    public static final String RECEIVED_AMOUNT          = "received_amount";
    public static final String ROUNDING                 = "rounding";
    /**
     * Amounts paid per payment method; the upgrade to version 12 fills paid_by_0, paid_by_1 and
     * paid_by_2 from the old payment_method column.
     */
    public static final String PAID_BY_0                = "paid_by_0";
    public static final String PAID_BY_1                = "paid_by_1";
    public static final String PAID_BY_2                = "paid_by_2";
    public static final String PAID_BY_3                = "paid_by_3";
    public static final String PAID_BY_4                = "paid_by_4";
    public static final String PAID_BY_5                = "paid_by_5";
    public static final String PAID_BY_6                = "paid_by_6";
    public static final String IS_EUR                   = "is_eur";
    public static final String EXCHANGE_RATE            = "exchange_rate";
    public static final String DIC                      = "dic";
    public static final String COMPANY                  = "company";            // name of company assigned to DIC
    public static final String PKP                      = "pkp";                // printable representation
    public static final String BKP                      = "bkp";
    public static final String FIK                      = "fik";
    public static final String SHOP                     = "shop";
    public static final String SHOP_ID                  = "shop_id";
    public static final String DEVICE_ID                = "device_id";
    public static final String IS_SIMPLIFIED_MODE       = "is_simplified_mode";
    public static final String NAME                     = "name";
    public static final String NOTE                     = "note";
    public static final String COMMENT                  = "comment";
    public static final String STATUS                   = "status";             // [REGISTERED | SENDING | SENDED | ERROR | UNKNOWN]
    public static final String PRINT_STATUS             = "printStatus";        // [PRINT_STATUS_UNKNOWN | PRINT_STATUS_OK | PRINT_STATUS_ERROR | PRINT_STATUS_OFF]
    public static final String SENDING_COUNT            = "sending_count";
    public static final String OKP                      = "okp";
    public static final String INVOICE_NUMBER           = "invoice_number";
    public static final String PARAGON_NUMBER           = "paragon_number";
    public static final String SELLER_ID                = "seller_id";
    public static final String ISSUE_DATE               = "issue_date";
    public static final String RECEIPT_ID               = "receipt_id";

    /**
     * Dual use: when customer_id_type is NULL a canceled receipt stores its parent receipt here,
     * otherwise it is the customer id.
     */
    public static final String CUSTOMER_ID              = "customer_id";        // 1) customer_id_type is NULL:   canceled receipt refers to its parent receipt
                                                                                // 2) customer_id_type is not NULL: this is really customer_id
    public static final String CUSTOMER_ID_TYPE         = "customer_id_type";   // [PHONE_NUMBER | EMAIL | CARD_NUMBER]
    public static final String CASH_REGISTER_TYPE       = "cash_register_type"; // [NORMAL | ELECTRONIC]

    public static final String ICO                      = "ico";                // IČO  8 digits 1234567-C is coded as "01234567C")
    public static final String IC_DPH                   = "ic_dph";             // IČ DPH - Verified
    public static final String BASIC_VAT_AMOUNT         = "basic_vat_amount";   // výše základní daně - The amount in the main (standard) VAT rate in CZK
    public static final String REDUCED_VAT_AMOUNT       = "reduced_vat_amount"; // výše první snížené daně - The amount in the first reduced VAT rate in CZK.
    public static final String TAX_BASE_BASIC           = "tax_base_basic";     // základ daně základní - The basis for VAT at the main (standard) rate in CZK
    public static final String TAX_BASE_REDUCED         = "tax_base_reduced";   // základ daně první snížené - The basis for VAT at the first reduced rate in CZK.
    public static final String TAX_FREE_AMOUNT          = "tax_free_amount";    // částka osvobozená - Tax-exempt amount in CZK
    public static final String LOCATION                 = "location";           // URL map position
  }

  /**
   * One row per item, linked to its receipt through PARENT_ID, which is indexed.
   */
  public static class ItemEntry implements BaseColumns {
    public static final String TABLE_NAME               = "items";
    public static final String TYPE                     = "type";
    public static final String PARENT_ID                = "parent_id";
    public static final String ITEM_ID                  = "item_id";
    public static final String CATEGORY_ID              = "category_id";
    public static final String CODE                     = "code";
    public static final String LINK_PLU                 = "linkPlu";
    public static final String NAME                     = "name";
    public static final String AMOUNT                   = "amount";
    public static final String PRICE                    = "price";
    public static final String VAT                      = "vat";
    public static final String IS_SPECIAL_TAX_MODE      = "is_special_tax_mode";
    public static final String COLOR                    = "color";
    public static final String NOTE                     = "note";
    public static final String CATEGORY                 = "category";
    public static final String UNIT                     = "unit";
    public static final String UNIT_AMOUNT              = "unit_amount";
    public static final String COMMENT                  = "comment";
    public static final String PRICE_EXCL_TAX           = "price_excl_tax";
    public static final String PRICE_EUR                = "price_eur";
    public static final String PRICE_EUR_EXCL_TAX       = "price_eur_excl_tax";
    public static final String ITEM_TYPE                = "item_type";           // [GOOD | VOUCHER | ADVANCED_PAYMENT | BEERTAX | AGENCYGOOD | COMMISSION]
    public static final String REFERENCE_RECEIPT_ID     = "reference_receipt_id";
    public static final String SPECIAL_REGULATION       = "special_regulation";  // 0..99999
    public static final String SELLER_ID_TYPE           = "seller_id_type";      // [X | R | P | A | I | RID | KID | BIN | CIN ]
    public static final String SELLER_ID                = "seller_id";           // 0..20 alphanumeric
    public static final String VOUCHER_NUMBER           = "voucher_number";      // 1..50 alphanumeric
  }

  /**
   * Queue of outgoing messages with attempt count and last error.
   */
  public static class MessageEntry implements BaseColumns {
    public static final String TABLE_NAME     = "messages";
    public static final String CREATED_AT     = "created_at";
    public static final String ATTEMPTS       = "attempts";
    public static final String SRC            = "src";
    public static final String DST            = "dst";
    public static final String SUBJECT        = "subject";
    public static final String BODY           = "body";
    public static final String LAST_ERROR     = "last_error";
  }
}
