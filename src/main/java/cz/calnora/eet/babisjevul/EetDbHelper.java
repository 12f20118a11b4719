/*
 * Owns the SQLite file that holds receipts, their items and queued messages, with every column
 * named by the constants in EetContract. SQLiteOpenHelper calls onCreate when no database file
 * exists and onUpgrade when the stored version is below DATABASE_VERSION. A fresh install
 * therefore gets the whole current schema in one step, while an older file is brought forward by a
 * chain of ALTER TABLE steps. Both paths must end with the same columns and indexes, which is why
 * the two index statements are constants shared by onCreate and the last upgrade step.
 */
package cz.calnora.eet.babisjevul;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Adding a column takes coordinated edits: the EetContract constant, the line in the matching
 * CREATE TABLE string, and a new upgrade case keyed by the current version, with DATABASE_VERSION
 * raised by one.
 */
public class EetDbHelper extends SQLiteOpenHelper {

  // If you change the database schema, you must increment the database version.
  public static final int DATABASE_VERSION = 30;
  /**
   * The file name given to SQLiteOpenHelper; changing it makes the helper create a different,
   * empty file.
   */
  public static final String DATABASE_NAME = "ekasa.db";

  /**
   * Schema used only for fresh installs. type, datetime and printStatus are NOT NULL with no
   * default here, so every insert must supply them.
   */
  private static final String SQL_CREATE_ENTRIES_RECEIPTS = "CREATE TABLE "
      + EetContract.ReceiptEntry.TABLE_NAME            + " ("
      + EetContract.ReceiptEntry._ID                   + " INTEGER PRIMARY KEY," // not null?
      + EetContract.ReceiptEntry.TYPE                  + " INTEGER NOT NULL, "
      + EetContract.ReceiptEntry.DATETIME              + " INTEGER NOT NULL, "
      + EetContract.ReceiptEntry.NUMBER                + " TEXT, "
      + EetContract.ReceiptEntry.STORNO_NUMBER         + " TEXT, "
      + EetContract.ReceiptEntry.IS_CANCELED           + " INTEGER DEFAULT 0, "
      + EetContract.ReceiptEntry.SUM                   + " REAL, "
      + EetContract.ReceiptEntry.RECEIVED_AMOUNT       + " REAL, "
      + EetContract.ReceiptEntry.ROUNDING              + " REAL, "
      + EetContract.ReceiptEntry.PAID_BY_0             + " REAL,"
      + EetContract.ReceiptEntry.PAID_BY_1             + " REAL,"
      + EetContract.ReceiptEntry.PAID_BY_2             + " REAL,"
      + EetContract.ReceiptEntry.PAID_BY_3             + " REAL,"
      + EetContract.ReceiptEntry.PAID_BY_4             + " REAL,"
      + EetContract.ReceiptEntry.PAID_BY_5             + " REAL,"
      + EetContract.ReceiptEntry.PAID_BY_6             + " REAL,"
      + EetContract.ReceiptEntry.IS_EUR                + " INTEGER DEFAULT 0, "
      + EetContract.ReceiptEntry.EXCHANGE_RATE         + " REAL, "
      + EetContract.ReceiptEntry.DIC                   + " TEXT, "
      + EetContract.ReceiptEntry.BKP                   + " TEXT, "
      + EetContract.ReceiptEntry.PKP                   + " TEXT, "
      + EetContract.ReceiptEntry.FIK                   + " TEXT, "
      + EetContract.ReceiptEntry.SHOP_ID               + " TEXT, "
      + EetContract.ReceiptEntry.DEVICE_ID             + " TEXT, "
      + EetContract.ReceiptEntry.IS_SIMPLIFIED_MODE    + " INTEGER DEFAULT 0, "
      + EetContract.ReceiptEntry.NAME                  + " TEXT, "
      + EetContract.ReceiptEntry.COMMENT               + " TEXT, "
      + EetContract.ReceiptEntry.NOTE                  + " TEXT, "
      + EetContract.ReceiptEntry.STATUS                + " TEXT, "
      + EetContract.ReceiptEntry.PRINT_STATUS          + " INTEGER NOT NULL, "
      + EetContract.ReceiptEntry.SENDING_COUNT         + " INTEGER DEFAULT 0, "
      + EetContract.ReceiptEntry.OKP                   + " TEXT, "
      + EetContract.ReceiptEntry.INVOICE_NUMBER        + " TEXT, "
      + EetContract.ReceiptEntry.PARAGON_NUMBER        + " TEXT, "
      + EetContract.ReceiptEntry.ISSUE_DATE            + " INTEGER DEFAULT 0, "
      + EetContract.ReceiptEntry.RECEIPT_ID            + " TEXT, "
      + EetContract.ReceiptEntry.CUSTOMER_ID           + " TEXT, "
      + EetContract.ReceiptEntry.CUSTOMER_ID_TYPE      + " TEXT, "
      + EetContract.ReceiptEntry.ICO                   + " TEXT, "
      + EetContract.ReceiptEntry.IC_DPH                + " TEXT, "
      + EetContract.ReceiptEntry.BASIC_VAT_AMOUNT      + " REAL, "
      + EetContract.ReceiptEntry.REDUCED_VAT_AMOUNT    + " REAL, "
      + EetContract.ReceiptEntry.TAX_BASE_BASIC        + " REAL, "
      + EetContract.ReceiptEntry.TAX_BASE_REDUCED      + " REAL,"
      + EetContract.ReceiptEntry.TAX_FREE_AMOUNT       + " REAL,"
      + EetContract.ReceiptEntry.LOCATION              + " TEXT,"
      + EetContract.ReceiptEntry.COMPANY               + " TEXT,"
      + EetContract.ReceiptEntry.SHOP                  + " TEXT,"
      + EetContract.ReceiptEntry.SELLER_ID             + " INTEGER NOT NULL DEFAULT 0, "
      + EetContract.ReceiptEntry.CASH_REGISTER_TYPE    + " TEXT"
      + " )";

  /**
   * type, parent_id, item_id and category_id have no default in this schema, so every insert must
   * set all four; parent_id takes over the old receipt_id link in upgrade step 3.
   */
  private static final String SQL_CREATE_ENTRIES_ITEMS = "CREATE TABLE "
      + EetContract.ItemEntry.TABLE_NAME             + " ("
      + EetContract.ItemEntry._ID                   + " INTEGER PRIMARY KEY," // not null?
      + EetContract.ItemEntry.TYPE                  + " INTEGER NOT NULL, "
      + EetContract.ItemEntry.PARENT_ID             + " INTEGER NOT NULL, "
      + EetContract.ItemEntry.ITEM_ID               + " INTEGER NOT NULL, "
      + EetContract.ItemEntry.CATEGORY_ID           + " INTEGER NOT NULL, "
      + EetContract.ItemEntry.CODE                  + " TEXT, "
      + EetContract.ItemEntry.LINK_PLU              + " TEXT, "
      + EetContract.ItemEntry.NAME                  + " TEXT, "
      + EetContract.ItemEntry.AMOUNT                + " REAL, "
      + EetContract.ItemEntry.PRICE                 + " REAL, "
      + EetContract.ItemEntry.PRICE_EXCL_TAX        + " REAL, "
      + EetContract.ItemEntry.PRICE_EUR             + " REAL, "
      + EetContract.ItemEntry.PRICE_EUR_EXCL_TAX    + " REAL, "
      + EetContract.ItemEntry.VAT                   + " REAL, "
      + EetContract.ItemEntry.IS_SPECIAL_TAX_MODE   + " INTEGER DEFAULT 0, "
      + EetContract.ItemEntry.COLOR                 + " TEXT,"
      + EetContract.ItemEntry.NOTE                  + " TEXT, "
      + EetContract.ItemEntry.COMMENT               + " TEXT, "
      + EetContract.ItemEntry.CATEGORY              + " TEXT, "
      + EetContract.ItemEntry.UNIT                  + " TEXT, "
      + EetContract.ItemEntry.UNIT_AMOUNT           + " TEXT, "
      + EetContract.ItemEntry.ITEM_TYPE             + " TEXT,"
      + EetContract.ItemEntry.REFERENCE_RECEIPT_ID  + " TEXT,"
      + EetContract.ItemEntry.SPECIAL_REGULATION    + " TEXT,"
      + EetContract.ItemEntry.SELLER_ID_TYPE        + " TEXT,"
      + EetContract.ItemEntry.SELLER_ID             + " TEXT,"
      + EetContract.ItemEntry.VOUCHER_NUMBER        + " TEXT"
      + " )";

  private static final String SQL_CREATE_ENTRIES_MESSAGES = "CREATE TABLE "
      + EetContract.MessageEntry.TABLE_NAME          + " ("
      + EetContract.MessageEntry._ID                 + " INTEGER PRIMARY KEY," // not null?
      + EetContract.MessageEntry.CREATED_AT          + " INTEGER NOT NULL, "
      + EetContract.MessageEntry.ATTEMPTS            + " INTEGER DEFAULT 0, "
      + EetContract.MessageEntry.SRC                 + " TEXT, "
      + EetContract.MessageEntry.DST                 + " TEXT, "
      + EetContract.MessageEntry.SUBJECT             + " TEXT, "
      + EetContract.MessageEntry.BODY                + " TEXT, "
      + EetContract.MessageEntry.LAST_ERROR          + " TEXT"
      + " )";

  /**
   * Has no IF NOT EXISTS, so it must run exactly once per database, either in onCreate or in
   * upgrade step 29, never both.
   */
  private static final String SQL_CREATE_ENTRIES_ITEMS_INDEX_PARENT_ID =
      "CREATE INDEX idx_items_parent_id ON " + EetContract.ItemEntry.TABLE_NAME + " (" +
      EetContract.ItemEntry.PARENT_ID + ")";

  /**
   * Leads with type, so queries filtering on type, or on type and name together, can use it;
   * receipts.name exists on upgraded files from step 16, before step 29 builds this index.
   */
  private static final String SQL_CREATE_ENTRIES_RECEIPTS_INDEX_TYPE_NAME =
      "CREATE INDEX idx_receipts_type_name ON " + EetContract.ReceiptEntry.TABLE_NAME + " (" +
      EetContract.ReceiptEntry.TYPE + ", " + EetContract.ReceiptEntry.NAME + ")";


  /**
   * SQLiteOpenHelper opens lazily, so onCreate or onUpgrade runs on the first getReadableDatabase
   * or getWritableDatabase call, not here; null selects the default cursor factory.
   */
  public EetDbHelper(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }
  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL(SQL_CREATE_ENTRIES_ITEMS);
    db.execSQL(SQL_CREATE_ENTRIES_RECEIPTS);
    db.execSQL(SQL_CREATE_ENTRIES_MESSAGES);
    // Indexes come after the tables; in the other order execSQL would throw on the missing table.
    db.execSQL(SQL_CREATE_ENTRIES_ITEMS_INDEX_PARENT_ID);
    db.execSQL(SQL_CREATE_ENTRIES_RECEIPTS_INDEX_TYPE_NAME);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // The cases have no break: execution enters at the stored version and falls through every
    // later case up to 29. For example, a file at version 27 runs steps 27, 28 and 29, gaining
    // items.category_id, items.comment and both indexes. The next schema change belongs in a new
    // case 30 after case 29, with DATABASE_VERSION raised to 31.
    switch (oldVersion) {
      case 1 :
        db.execSQL("ALTER TABLE receipts ADD storno_number TEXT");
        db.execSQL("ALTER TABLE receipts ADD comment       TEXT");
      case 2:
        db.execSQL("ALTER TABLE receipts ADD dic TEXT");
        db.execSQL("ALTER TABLE receipts ADD pkp TEXT");
      case 3:
        // Step 3 rebuilds items by rename, create, copy and drop, turning the old receipt_id
        // column into parent_id and tax into vat.
        db.execSQL("ALTER TABLE items RENAME TO oldItems");
        // A literal version of the table is needed here because later steps add the remaining
        // columns; creating the current items schema instead would make those ALTER statements
        // fail on duplicate columns.
        db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY,type INTEGER NOT NULL, parent_id INTEGER NOT NULL, item_id INTEGER NOT NULL, code TEXT, name TEXT, amount REAL, price REAL, vat REAL, color TEXT )");
        // Every old row keeps its _id; type and item_id become 0 and color comes from a literal,
        // while code stays null.
        db.execSQL("INSERT INTO items (_id,type,parent_id,item_id,name,amount,price,vat,color) SELECT _id,0,receipt_id,0,name,amount,price,tax,\"\" FROM oldItems");
        db.execSQL("DROP TABLE oldItems;");
        // Copied rows whose parent_id is 0 become type 1; every other row keeps type 0.
        db.execSQL("UPDATE items SET type=1 WHERE parent_id=0");
      case 4:
        db.execSQL("ALTER TABLE items    ADD price_eur REAL");
        // payment_method holds one method code per receipt until step 11 spreads it into the
        // paid_by columns; SQL_CREATE_ENTRIES_RECEIPTS has no such column, so only upgraded files
        // carry it.
        db.execSQL("ALTER TABLE receipts ADD payment_method INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE receipts ADD is_eur INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE receipts ADD exchange_rate REAL");
      case 5:
        db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY,created_at INTEGER NOT NULL, attempts INTEGER DEFAULT 0, src TEXT, dst TEXT, subject TEXT, body TEXT )");
      case 6:
        db.execSQL("ALTER TABLE items    ADD is_special_tax_mode INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE items    ADD price_excl_tax      REAL");
        db.execSQL("ALTER TABLE items    ADD price_eur_excl_tax  REAL");
        db.execSQL("ALTER TABLE receipts ADD shop_id             TEXT");
        db.execSQL("ALTER TABLE receipts ADD device_id           TEXT");
        db.execSQL("ALTER TABLE receipts ADD is_simplified_mode  INTEGER DEFAULT 0");
      case 7:
        db.execSQL("ALTER TABLE receipts ADD received_amount     REAL");
      case 8:
        // SQLite needs a default to add a NOT NULL column to a table that may hold rows; existing
        // receipts get type 0, and the later NOT NULL additions rely on their defaults the same
        // way.
        db.execSQL("ALTER TABLE receipts ADD type INTEGER NOT NULL DEFAULT 0");
      case 9:
        db.execSQL("ALTER TABLE receipts ADD sending_count        INTEGER NOT NULL DEFAULT 0");
        db.execSQL("ALTER TABLE receipts ADD okp                  TEXT");
        db.execSQL("ALTER TABLE receipts ADD invoice_number       TEXT");
        db.execSQL("ALTER TABLE receipts ADD paragon_number       TEXT");
        db.execSQL("ALTER TABLE receipts ADD receipt_id           TEXT");
        db.execSQL("ALTER TABLE receipts ADD customer_id          TEXT");
        db.execSQL("ALTER TABLE receipts ADD customer_id_type     TEXT");
        db.execSQL("ALTER TABLE receipts ADD ico                  TEXT");
        db.execSQL("ALTER TABLE receipts ADD ic_dph               TEXT");
        db.execSQL("ALTER TABLE receipts ADD basic_vat_amount     REAL");
        db.execSQL("ALTER TABLE receipts ADD reduced_vat_amount   REAL");
        db.execSQL("ALTER TABLE receipts ADD tax_base_basic       REAL");
        db.execSQL("ALTER TABLE receipts ADD tax_base_reduced     REAL");
        db.execSQL("ALTER TABLE receipts ADD tax_free_amount      REAL");
        db.execSQL("ALTER TABLE receipts ADD location             TEXT");
      case 10:
        db.execSQL("ALTER TABLE items    ADD item_type            TEXT");
        db.execSQL("ALTER TABLE items    ADD reference_receipt_id TEXT");
        db.execSQL("ALTER TABLE items    ADD special_regulation   TEXT");
        db.execSQL("ALTER TABLE items    ADD seller_id_type       TEXT");
        db.execSQL("ALTER TABLE items    ADD seller_id            TEXT");
        db.execSQL("ALTER TABLE items    ADD voucher_number       TEXT");
      case 11:
        db.execSQL("ALTER TABLE receipts ADD paid_by_0            REAL");
        db.execSQL("ALTER TABLE receipts ADD paid_by_1            REAL");
        db.execSQL("ALTER TABLE receipts ADD paid_by_2            REAL");
        db.execSQL("ALTER TABLE receipts ADD paid_by_3            REAL");
        db.execSQL("ALTER TABLE receipts ADD paid_by_4            REAL");
        // Only codes 0, 1 and 2 are copied: a receipt with payment_method 1 and sum 250 ends with
        // paid_by_1 = 250 and the other paid_by columns null, and any other code leaves every
        // paid_by column null.
        db.execSQL("UPDATE receipts SET paid_by_0=sum WHERE payment_method=0");
        db.execSQL("UPDATE receipts SET paid_by_1=sum WHERE payment_method=1");
        db.execSQL("UPDATE receipts SET paid_by_2=sum WHERE payment_method=2");
      case 12:
        db.execSQL("ALTER TABLE receipts ADD issue_date               INTEGER NOT NULL DEFAULT 0");
      case 13:
        db.execSQL("ALTER TABLE receipts ADD company              TEXT");
        db.execSQL("ALTER TABLE receipts ADD shop                 TEXT");
        db.execSQL("ALTER TABLE receipts ADD cash_register_type   TEXT");
      case 14:
        // Flips the sign of sum for type 17 rows; running it twice would flip them back, so it
        // stays correct only because the switch passes this case at most once per upgrade.
        db.execSQL("UPDATE receipts SET sum=-sum WHERE type=17");
      case 15:
        db.execSQL("ALTER TABLE messages ADD last_error           TEXT");
      case 16:
        db.execSQL("ALTER TABLE receipts ADD name                 TEXT");
        db.execSQL("ALTER TABLE receipts ADD note                 TEXT");
        db.execSQL("ALTER TABLE items    ADD note                 TEXT");
      case 17:
        db.execSQL("ALTER TABLE receipts ADD printStatus          INTEGER NOT NULL DEFAULT 0");
      case 18:
        db.execSQL("ALTER TABLE items    ADD linkPlu              TEXT");
      case 19:
        db.execSQL("ALTER TABLE receipts ADD rounding             REAL");
      case 20:
        db.execSQL("ALTER TABLE items    ADD category             TEXT");
      case 21:
        db.execSQL("ALTER TABLE items    ADD unit                 TEXT");
      case 22:
        db.execSQL("ALTER TABLE items    ADD unit_amount              TEXT");
      case 23:
        db.execSQL("ALTER TABLE receipts ADD is_canceled INTEGER DEFAULT 0");
      case 24:
        db.execSQL("ALTER TABLE receipts ADD status                 TEXT");
      case 25:
        // Completes the seven paid_by columns of the fresh schema; older receipts hold null in
        // both.
        db.execSQL("ALTER TABLE receipts ADD paid_by_5            REAL");
        db.execSQL("ALTER TABLE receipts ADD paid_by_6            REAL");
      case 26:
        db.execSQL("ALTER TABLE receipts ADD seller_id  INTEGER NOT NULL DEFAULT 0");
      case 27:
        db.execSQL("ALTER TABLE items    ADD category_id          INTEGER NOT NULL DEFAULT 0");
      case 28:
        db.execSQL("ALTER TABLE items    ADD comment              TEXT");
      case 29:
        // Step 29 adds no columns; it builds the two indexes from the same constants as onCreate,
        // so upgraded and fresh files end with identical indexes.
        db.execSQL(SQL_CREATE_ENTRIES_ITEMS_INDEX_PARENT_ID);
        db.execSQL(SQL_CREATE_ENTRIES_RECEIPTS_INDEX_TYPE_NAME);
    }
  }
}
