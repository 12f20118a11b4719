package cz.calnora.eet.babisjevul;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Data access for the receipts, items and messages tables. Every method opens its own helper and
 * connection and closes it before returning; only getPaymentReceiptIDsCursor hands back an open
 * cursor.
 */
public class EetDb {

	public static final int ITEM_TYPE_RECEIPT = 0;
	public static final int ITEM_TYPE_WARE = 1;
	public static final int ITEM_TYPE_WARE_CATEGORY = 2;

	public static final int RECEIPT_TYPE_EKASA = -1;
	public static final int RECEIPT_TYPE_NORMAL = 0; // účtenka
	public static final int RECEIPT_TYPE_OPEN = 1; // otevřený účet
	public static final int RECEIPT_TYPE_WITHDRAW = 17; // výběr
	public static final int RECEIPT_TYPE_DEPOSIT = 16; // vklad
	public static final int RECEIPT_TYPE_INVALID = 18; // neplatný účet
	public static final int RECEIPT_TYPE_INVOICE = 19; // faktura
	public static final int RECEIPT_TYPE_LOCATION = 32; // umístění
	public static final int RECEIPT_TYPE_PICKING = 64; // picking
	public static final int RECEIPT_TYPE_PLU_STATEMENT = 65; // uzávěrka
	public static final int RECEIPT_TYPE_ORDER = 66; // objednavka
	public static final int RECEIPT_TYPE_VERIFY = 67; // zkušební účtenka	

	/**
	 * Payment receipts are everything except open accounts, PLU statements and orders.
	 * Withdrawals, deposits, invoices and the other types still match.
	 */
	private static final String SELECTION_RECEIPTS = "type <> ? AND type <> ? AND type <> ?";
	/**
	 * The order of these arguments must follow the three placeholders in SELECTION_RECEIPTS.
	 */
	private static final String[] SELECTION_RECEIPTS_ARGS = { 
		String.valueOf(RECEIPT_TYPE_OPEN), 
		String.valueOf(RECEIPT_TYPE_PLU_STATEMENT), 
		String.valueOf(RECEIPT_TYPE_ORDER)
	};

	/**
	 * setReceiptByCursor reads by position, so a column added, removed or moved here must also
	 * move the matching index there.
	 */
	private static final String[] RECEIPT_PROJECTION = { 
		"_id" 
		, "type" 
		, "datetime"
		, "number"
		, "storno_number"
		, "is_canceled"
		, "sum" 
		, "received_amount" 
		, "rounding" 
		, "paid_by_0"
		, "paid_by_1" 
		, "paid_by_2" 
		, "paid_by_3" 
		, "paid_by_4" 
		, "paid_by_5" 
		, "paid_by_6" 
		, "is_eur"
		, "exchange_rate"
		, "dic" 
		, "bkp" 
		, "pkp" 
		, "fik" 
		, "shop_id" 
		, "device_id" 
		, "is_simplified_mode"
		, "name" 
		, "comment" 
		, "note" 
		, "status" 
		, "printStatus" 
		, "sending_count" 
		, "okp" 
		, "invoice_number" 
		, "paragon_number" 
		, "issue_date" 
		, "receipt_id" 
		, "customer_id" 
		, "customer_id_type" 
		, "ico" 
		, "ic_dph"
		, "basic_vat_amount"
		, "reduced_vat_amount"
		, "tax_base_basic"
		, "tax_base_reduced"
		, "tax_free_amount"
		, "location" 
		, "company"
		, "shop"
		, "seller_id"
		, "cash_register_type"
	};

	/**
	 * setItemByCursor reads by position, so this order and its indices must change together.
	 * getReceiptsWithItems also builds its join column list from this array.
	 */
	private static final String[] ITEM_PROJECTION = { 
		"_id" 
		, "type" 
		, "parent_id" 
		, "item_id" 
		, "category_id" 
		, "code" 
		, "linkPlu" 
		, "name" 
		, "price" 
		, "price_excl_tax" 
		, "price_eur" 
		, "price_eur_excl_tax" 
		, "amount" 
		, "vat" 
		, "is_special_tax_mode" 
		, "color" 
		, "note" 
		, "comment" 
		, "category" 
		, "unit" 
		, "unit_amount"
		, "item_type"
		, "reference_receipt_id"
		, "special_regulation"
		, "seller_id_type"
		, "seller_id"
		, "voucher_number"
	};

	/**
	 * setMessageByCursor reads by position, so keep this order and its indices in step.
	 */
	private static final String[] MESSAGE_PROJECTION = { 
		"_id" 
		, "created_at" 
		, "attempts" 
		, "src" 
		, "dst" 
		, "subject" 
		, "body" 
		, "last_error" 
	};

	/**
	 * Assign values of current row in cursor into Receipt object.
	 * 
	 * @param receipt
	 * @param cursor
	 */
	private void setReceiptByCursor(Receipt receipt, Cursor cursor) {
		// Index 0 is "_id" in RECEIPT_PROJECTION. Every index below is the position of that column
		// in the array.
		receipt.setId( cursor.getLong(0) );
		receipt.setType( cursor.getInt(1) );
		receipt.setDatetime( cursor.getLong(2) );
		receipt.setNumber( cursor.getString(3) );
		receipt.setStornoNumber( cursor.getString(4) );
		// Booleans are stored as integers, so any non-zero value reads as true.
		receipt.setCanceled( cursor.getInt(5) != 0 );
		receipt.setSum( cursor.getDouble(6) );
		receipt.setReceivedAmount( cursor.getDouble(7) );
		receipt.setRounding( cursor.getDouble(8) );
		receipt.setPaidBy0( cursor.getDouble(9) );
		receipt.setPaidBy1( cursor.getDouble(10) );
		receipt.setPaidBy2( cursor.getDouble(11) );
		receipt.setPaidBy3( cursor.getDouble(12) );
		receipt.setPaidBy4( cursor.getDouble(13) );
		receipt.setPaidBy5( cursor.getDouble(14) );
		receipt.setPaidBy6( cursor.getDouble(15) );
		receipt.setAdditionalCurrency( (cursor.getInt(16) != 0) );
		receipt.setExchangeRate( cursor.getDouble(17) );
		
		receipt.setDic( cursor.getString(18) );
		receipt.setBkp( cursor.getString(19) );
		receipt.setPkp( cursor.getString(20) );
		receipt.setFik( cursor.getString(21) );
		receipt.setShopId( cursor.getString(22) );
		receipt.setDeviceId( cursor.getString(23) );
		receipt.setSimplifiedMode( cursor.getInt(24) != 0 );
		receipt.setName( cursor.getString(25) );
		receipt.setComment( cursor.getString(26) );
		receipt.setNote( cursor.getString(27) );
		receipt.setStatus( cursor.getString(28) );
		receipt.setPrintStatus( cursor.getInt(29) );
		receipt.setSendingCount( cursor.getInt(30) );
		receipt.setOkp( cursor.getString(31) );
		receipt.setInvoiceNumber( cursor.getString(32) );
		receipt.setParagonNumber( cursor.getString(33) );
		receipt.setIssueDate( cursor.getLong(34) );
		receipt.setReceiptId( cursor.getString(35) );
		receipt.setCustomerId( cursor.getString(36) );
		receipt.setCustomerIdType( cursor.getString(37) );
		receipt.setIco( cursor.getString(38) );
		receipt.setIcDph( cursor.getString(39) );
		receipt.setBasicVatAmount( cursor.getDouble(40) );
		receipt.setReducedVatAmount( cursor.getDouble(41) );
		receipt.setTaxBaseBasic( cursor.getDouble(42) );
		receipt.setTaxBaseReduced( cursor.getDouble(43) );
		receipt.setTaxFreeAmount( cursor.getDouble(44) );
		
		receipt.setLocation( cursor.getString(45) );
		receipt.setCompany( cursor.getString(46) );
		receipt.setShop( cursor.getString(47) );
		// seller_id is read as an int here, while items keep seller_id as a string.
		receipt.setSellerId( cursor.getInt(48) );
		receipt.setCashRegisterType( cursor.getString(49) );
	}

	/**
	 * Create content values for Receipt.
	 * 
	 * @param receipt
	 * @return
	 */
	private ContentValues receiptValues(Receipt receipt) {
		// "_id" is left out, so an insert lets SQLite assign the key and an update never changes
		// it.
		ContentValues values = new ContentValues();
		values.put("type", receipt.getType());
		values.put("datetime", receipt.getDatetime());
		values.put("number", receipt.getNumber());
		values.put("storno_number", receipt.getStornoNumber());
		values.put("is_canceled", receipt.isCanceled());
		values.put("sum", receipt.getSum());
		values.put("received_amount", receipt.getReceivedAmount());
		values.put("rounding", receipt.getRounding());
		values.put("paid_by_0", receipt.getPaidBy0());
		values.put("paid_by_1", receipt.getPaidBy1());
		values.put("paid_by_2", receipt.getPaidBy2());
		values.put("paid_by_3", receipt.getPaidBy3());
		values.put("paid_by_4", receipt.getPaidBy4());
		values.put("paid_by_5", receipt.getPaidBy5());
		values.put("paid_by_6", receipt.getPaidBy6());
		values.put("is_eur", receipt.isAdditionalCurrency());
		values.put("exchange_rate", receipt.getExchangeRate());
		
		values.put("dic", receipt.getDic());
		values.put("bkp", receipt.getBkp());
		values.put("pkp", receipt.getPkp());
		values.put("fik", receipt.getFik());
		values.put("shop_id", receipt.getShopId());
		values.put("device_id", receipt.getDeviceId());
		values.put("is_simplified_mode", receipt.isSimplifiedMode());
		values.put("name", receipt.getName());
		values.put("comment", receipt.getComment());
		values.put("note", receipt.getNote());
		values.put("status", receipt.getStatus());
		values.put("printStatus", receipt.getPrintStatus());
		values.put("sending_count", receipt.getSendingCount());
		values.put("okp", receipt.getOkp());
		values.put("invoice_number", receipt.getInvoiceNumber());
		values.put("paragon_number", receipt.getParagonNumber());
		values.put("issue_date", receipt.getIssueDate());
		values.put("receipt_id", receipt.getReceiptId());
		values.put("customer_id", receipt.getCustomerId());
		values.put("customer_id_type", receipt.getCustomerIdType());
		values.put("ico", receipt.getIco());
		values.put("ic_dph", receipt.getIcDph());
		values.put("basic_vat_amount", receipt.getBasicVatAmount());
		values.put("reduced_vat_amount", receipt.getReducedVatAmount());
		values.put("tax_base_basic", receipt.getTaxBaseBasic());
		values.put("tax_base_reduced", receipt.getTaxBaseReduced());
		values.put("tax_free_amount", receipt.getTaxFreeAmount());
		
		values.put("location", receipt.getLocation());
		values.put("company", receipt.getCompany());
		values.put("shop", receipt.getShop());
		values.put("seller_id", receipt.getSellerId());
		values.put("cash_register_type", receipt.getCashRegisterType());
		return values;
	}

	/**
	 * Assign values of current row in cursor into Item object.
	 * 
	 * @param item
	 * @param cursor
	 */
	private void setItemByCursor(Item item, Cursor cursor) {
		// Index 0 is "_id" in ITEM_PROJECTION. Every index below is the position of that column in
		// the array.
		item.id = cursor.getLong(0);
		item.type = cursor.getInt(1);
		item.parentId = cursor.getLong(2);
		item.itemId = cursor.getLong(3);
		item.categoryId = cursor.getLong(4);
		item.code = cursor.getString(5);
		item.linkPlu = cursor.getString(6);
		item.name = cursor.getString(7);
		item.price = cursor.getDouble(8);
		item.price_excl_tax = cursor.getDouble(9);
		item.price_eur = cursor.getDouble(10);
		item.price_eur_excl_tax = cursor.getDouble(11);
		item.amount = cursor.getDouble(12);
		// vat is written as a double and read back as an int, so any fractional part is dropped on
		// reading, e.g. 10.5 reads back as 10.
		item.vat = cursor.getInt(13);
		item.isSpecialTaxMode = (cursor.getInt(14) != 0);
		item.color = cursor.getString(15);
		item.note = cursor.getString(16);
		item.comment = cursor.getString(17);
		item.category = cursor.getString(18);
		item.unit = cursor.getString(19);
		item.unitAmount = cursor.getString(20);
		item.itemType = cursor.getString(21);
		item.referenceReceiptId = cursor.getString(22);
		item.specialRegulation = cursor.getString(23);
		item.sellerIdType = cursor.getString(24);
		item.sellerId = cursor.getString(25);
		item.voucherNumber = cursor.getString(26);
	}

	/**
	 * Create content values for Item.
	 * 
	 * @param item
	 * @return
	 */
	private ContentValues itemValues(Item item) {
		// "_id" is left out, so inserts get a new key and updates keep the existing one.
		ContentValues values = new ContentValues();
		values.put("type", item.type);
		values.put("parent_id", item.parentId);
		values.put("item_id", item.itemId);
		values.put("category_id", item.categoryId);
		values.put("code", item.code);
		values.put("linkPlu", item.linkPlu);
		values.put("name", item.name);
		values.put("price", item.price);
		values.put("price_excl_tax", item.price_excl_tax);
		values.put("price_eur", item.price_eur);
		values.put("price_eur_excl_tax", item.price_eur_excl_tax);
		values.put("amount", item.amount);
		// vat is stored as a double. getItemsByTypeAndVat compares this column against
		// String.valueOf(double).
		values.put("vat", item.vat);
		values.put("is_special_tax_mode", item.isSpecialTaxMode);
		values.put("color", item.color);
		values.put("note", item.note);
		values.put("comment", item.comment);
		values.put("category", item.category);
		values.put("unit", item.unit);
		values.put("unit_amount", item.unitAmount);
		values.put("item_type", item.itemType);
		values.put("reference_receipt_id", item.referenceReceiptId);
		values.put("special_regulation", item.specialRegulation);
		values.put("seller_id_type", item.sellerIdType);
		values.put("seller_id", item.sellerId);
		values.put("voucher_number", item.voucherNumber);		
		return values;
	}

    /**
     * Insert new receipt into database.
     * 
     * @param context
     * @param receipt to insert
     * @return receipt ID
     */
    public long insertReceipt(Context context, Receipt receipt) {
    	
    	// Values are built before entering the lock, so only the database work is serialized on
    	// this instance.
    	ContentValues values = receiptValues(receipt);
    	long newRowId;
    	
    	// Only the receipt row is written under the lock. Its items are inserted afterwards
    	// through a separate connection, so a reader can see the receipt before its items exist.
    	synchronized (this) {
	    // Insert the new row, returning the primary key value of the new row
    	EetDbHelper mDbHelper = new EetDbHelper(context);
	    SQLiteDatabase db = mDbHelper.getWritableDatabase();
	    newRowId = db.insert("receipts", null, values);
	    // The new key is written back into the receipt. db.insert returns -1 when the insert
	    // fails, and that -1 then becomes the items' parent_id.
	    receipt.setId(newRowId);
	    db.close();
    	}
    	
        if (receipt.getItems() != null) {
            for (Item item : receipt.getItems()) {
            	// Receipt items are tied to their receipt by type 0 and parent_id = the receipt's
            	// row id. Every reader of receipt items relies on this pair.
            	item.type = ITEM_TYPE_RECEIPT;
            	item.parentId  = newRowId;
            }
            // reset items id and parentId
            insertListItems(context, receipt.getItems());
	    }
	    return newRowId;
    }

    /**
     * Update existed receipt into database.
     * 
     * @param context
     * @param receipt to update
     * @return number of rows updated
     */
    public int updateReceipt(Context context, Receipt receipt) {
    	
    	ContentValues values = receiptValues(receipt);

    	// Which row to update, based on the ID
    	String where = "_id = ?";
    	// The receipt's current id selects the row. For a receipt that was never inserted, no row
    	// matches and the count is 0.
    	String[] whereArgs = { String.valueOf(receipt.getId()) };

    	// Updates take the same lock as insertReceipt, so they never interleave with a receipt
    	// insert on this instance.
    	synchronized (this) {
    	EetDbHelper mDbHelper = new EetDbHelper(context);
    	SQLiteDatabase db = mDbHelper.getWritableDatabase();
    	int count = db.update("receipts", values, where, whereArgs);
    	db.close();

	    return count;
    	}
    }
    
    /**
     * Insert new item into database.
     * 
     * @param context
     * @param item to insert
     * @return item ID
     */
    public long insertItem(Context context, Item item) {
    	EetDbHelper mDbHelper = new EetDbHelper(context);
	    SQLiteDatabase db = mDbHelper.getWritableDatabase();
	    // No lock is taken here, unlike the receipt insert and update.
	    long newRowId = db.insert("items", null, itemValues(item));
	    item.id = newRowId;
	    db.close();
	    return newRowId;
    }
    
    /**
     * Insert new list of items into database.
     * 
     * @param context
     * @param list - list of items
     */
    public void insertListItems(Context context, List<Item> list) {
    	// All items are inserted in one transaction, so a long list costs one commit rather than
    	// one per row.
    	EetDbHelper mDbHelper = new EetDbHelper(context);
	    SQLiteDatabase db = mDbHelper.getWritableDatabase();
	    db.beginTransaction();
    	for(Item item : list) {
    		// Each item receives its new row id. Rows that fail to insert get -1 and do not stop
    		// the loop.
    		item.id = db.insert("items", null, itemValues(item));
    	}
        // The transaction is marked successful only after the loop, so an exception thrown inside
        // the loop skips this call and rolls back every insert from it.
        db.setTransactionSuccessful();
        db.endTransaction();
	    db.close();
    }

    /**
     * Update list of items.
     * 
     * @param context
     * @param list - list of items
     */
    public void updateListItems(Context context, List<Item> list) {
    	// All updates run in one transaction. Items whose id matches no row update nothing and the
    	// loop continues.
    	EetDbHelper mDbHelper = new EetDbHelper(context);
	    SQLiteDatabase db = mDbHelper.getWritableDatabase();
	    db.beginTransaction();
    	for(Item item : list) {
    		String where = "_id = ?";
    		String[] whereArgs = { String.valueOf(item.id) };
    		db.update("items", itemValues(item), where, whereArgs);
    	}
        db.setTransactionSuccessful();
        db.endTransaction();
	    db.close();
    }
    
    /**
     * Returns the highest item_id among category items, or 0 when there are none.
     */
    public long getLastCategoryId(Context context) {
    	long ret = 0;
    	EetDbHelper mDbHelper = new EetDbHelper(context);
    	SQLiteDatabase db = mDbHelper.getReadableDatabase();
    	// Ordering descending and limiting to one row yields the maximum without scanning into a
    	// list.
    	Cursor cursor = db.query(
    			"items",
    			new String[] {"item_id"},
    			"type = ?", 
    			new String[] { String.valueOf(ITEM_TYPE_WARE_CATEGORY) }, 
    			null, 
    			null, 
    			"item_id DESC LIMIT 1"
    	);
    	if (cursor.moveToFirst()) {
    		ret = cursor.getLong(0);
    	}
    	cursor.close();
    	db.close();
    	return ret;
    }
    
    /**
     * Update item into database.
     * 
     * @param context
     * @param item to update
     * @return number of rows updated
     */
    public long updateItem(Context context, Item item) {
    	long res = 0;
    	EetDbHelper mDbHelper = new EetDbHelper(context);
 	    SQLiteDatabase db = mDbHelper.getWritableDatabase();
 	    res = db.update( 
 	    		"items", 
 	    		itemValues(item), 
 	    		"_id = ?", 
 	    		new String[] { String.valueOf(item.id) }
 	    );
 	    db.close();
 	    return res;
     }
    
    /**
     * Get receipts matching the selection, ordered by datetime.
     * 
     * @param context
     * @param list - in/out parameter
     * @param selection - WHERE clause or null for all receipts
     * @param args - values for the WHERE clause
     * @return size of list
     */
    private int getReceipts(Context context, List<Receipt> list, String selection, String[] args) {
    	
        // clear incoming list
    	list.clear(); 
        
        EetDbHelper mDbHelper = new EetDbHelper(context);
        // gets the data repository in read mode
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
       
        // Rows are ordered oldest first by datetime.
        Cursor cursor = db.query(
        		"receipts",  // The table to query
        		RECEIPT_PROJECTION,         // The columns to return
        		selection,                  // The columns for the WHERE clause
        		args,               // The values for the WHERE clause
        		null,                       // don't group the rows
        		null,                       // don't filter by row groups
        		"datetime ASC"               // The sort order
            );
        
        // moveToFirst is false on an empty result, so the list stays empty and 0 is returned.
        if (cursor.moveToFirst()) {
            // looping through all rows and adding to list
            do {
            	Receipt receipt = new Receipt();
            	setReceiptByCursor(receipt, cursor);
            	list.add(receipt);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        
        return list.size();
    }
    
    /**
     * Get all payment receipts and fill into list.
     * 
     * Ignore:
     * open receipts (type = RECEIPT_TYPE_OPEN)
     * plu statements (type = RECEIPT_TYPE_PLU_STATEMENT)
     * and orders (type = RECEIPT_TYPE_ORDER)
     * 
     * @param context
     * @param list - in/out parameter
     * @return size of list
     */
    public int getPaymentReceipts(Context context, List<Receipt> list) {
    	// Returns payment receipts in ascending datetime order, filtered by the shared exclusion
    	// selection.
    	return getReceipts(context, list, SELECTION_RECEIPTS, SELECTION_RECEIPTS_ARGS);
    }

    /**
     * Get cursor with IDs of all payment receipts.
     * 
     * Ignore open receipts, plu statements and orders.
     * 
     * @param context
     * @return cursor with receipt IDs
     */
    public Cursor getPaymentReceiptIDsCursor(Context context) {
        EetDbHelper mDbHelper = new EetDbHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        return db.query(
        		"receipts",  // The table to query
        		new String[] {"_id" }, // The columns to return
				SELECTION_RECEIPTS,                  // The columns for the WHERE clause
				SELECTION_RECEIPTS_ARGS,               // The values for the WHERE clause
				null,                       // don't group the rows
				null,                       // don't filter by row groups
				"datetime ASC"               // The sort order
				);
    }

    /**
     * Get all receipts of given type and fill into list.
     * 
     * @param context
     * @param list - in/out parameter
     * @param type - type of receipts to get
     * @return size of list
     */
    public int getReceiptsByType(Context context, List<Receipt> list, int type) {
    	return getReceipts(context, list, "type = ?", new String[] {String.valueOf(type)});
    }

    /**
     * Get only not sent payment receipts.
     * 
     * @param context
     * @return size of list
     */
    public int getReceiptsNotSent(Context context, List<Receipt> list) {
    	// "Not sent" means receipt_id is null or the empty string. Open accounts are excluded, but
    	// every other type, including PLU statements and orders, is included.
    	return getReceipts(
    			context, 
    			list, 
    			"type <> ? AND (receipt_id is null OR receipt_id = ?)", 
    			new String[] {String.valueOf(RECEIPT_TYPE_OPEN), ""}
    	);
    }
    
    /**
     * Get only receipts where is FIK number absent.
     * 
     * @param context
     * @return size of list
     */
    public int getReceiptsNoFik(Context context, List<Receipt> list) {
    	// Only normal receipts (type 0) are checked. A fik that is null or an empty string both
    	// count as absent.
    	return getReceipts(
    			context, 
    			list, 
    			"type = ? AND (fik is null OR fik = ?)", 
    			new String[] {String.valueOf(RECEIPT_TYPE_NORMAL), ""}
    	);
    }

    /**
     * Get only receipts where isn't given status.
     * 
     * @param context
     * @return size of list
     */
    public int getReceiptsNoStatus(Context context, List<Receipt> list, String status) {
    	// A null status column counts as "not given status", because "status <> ?" alone is never
    	// true for NULL in SQL.
    	return getReceipts(
    			context, 
    			list, 
    			"type = ? AND (status is null OR status <> ?)", 
    			new String[] {String.valueOf(RECEIPT_TYPE_NORMAL), status}
    	);
    }
    
    /**
     * Get open receipt by name.
     * 
     * @param context
     * @param name
     * @return receipt found or null
     */
    public Receipt getOpenReceiptByName(Context context, String name) {
    	// When several open accounts share the name, the one with the earliest datetime is
    	// returned.
    	Receipt ret = null;
    	String selection = "type = ? AND name = ?"; 
    	String[] args = {String.valueOf(RECEIPT_TYPE_OPEN), name}; 
    	
    	List<Receipt> list = new ArrayList<Receipt>();
    	int count = getReceipts(context, list, selection, args);
    	if (count > 0) {
    		ret = list.get(0);
    		// Items are loaded in a second query, by type 0 and the receipt's id.
    		ret.setItems(getItemsByTypeAndParentId( context, ITEM_TYPE_RECEIPT, ret.getId() ));
		}
    	return ret;
    }
    
    /**
     * Get number of not sent receipts.
     * 
     * @param context
     * @return count of not sent receipts
     */
    public int getCountReceiptsNotSent(Context context) {
    	// Uses the same condition as getReceiptsNotSent, so the count matches that list's size.
    	String where = "type <> ? AND (receipt_id is null OR receipt_id = ?)";
    	String[] args = {String.valueOf(RECEIPT_TYPE_OPEN), ""}; 
    	int count = 0; 
    	EetDbHelper mDbHelper = new EetDbHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
	    // count(*) always returns exactly one row, so moveToFirst succeeds even when no receipts
	    // match.
	    Cursor cursor = db.query(
	    		"receipts", 
	    		new String[] {"count(*)"}, 
	    		where, 
	    		args, 
	    		null, null, null);
	    if (cursor.moveToFirst()) {
	    	count = cursor.getInt(0);
	    }
	    cursor.close();
	    db.close();
	    return count;
    }

    /**
	 * Get all receipts of any type.
	 * 
	 * @param context
	 * @return list of receipts
	 */
    public List<Receipt> getReceipts(Context context) {
    	// A null selection and null arguments return every receipt of every type, oldest first.
    	List<Receipt> list = new ArrayList<Receipt>();
    	getReceipts(context, list, null, null);
		return list;
    }
    
    /**
     * Helper interface for receipts getter.
     */
    public interface ProgressListener {
        /**
         * Receives short human-readable progress texts, one call per step and per item row.
         */
        void onProgress(String operation);
    }

    /**
     * Get receipts with items.
     * 
     * Load all receipts first,
     * Then get items for them.
     * 
     * @param context
     * @param list - out parameter
     * @param receiptType
     * @param from - from date
     * @param to - to date
     * @param registered - true for receipts with fik == NEREGISTROVAT, false for the others and null for all
     * @return number of receipts loaded
     */
    public int getReceiptsWithItems(
    		Context context, 
    		List<Receipt> list, 
    		Integer receiptType, 
    		long from, 
    		long to, 
    		Boolean registered,
    		ProgressListener listener) {

    	if (listener != null) listener.onProgress("Selecting receipts...");

    	// Create condition for receipts
    	List<String> args = new ArrayList<String>();
    	// The date range is half-open: from is inclusive and to is exclusive.
    	args.add(String.valueOf(from));
    	args.add(String.valueOf(to));
        
    	// Date range is mandatory. Add type condition when set.
        String selection = "datetime >= ? AND datetime < ?";
        // The selection always starts with the date range, so the length check is always true and
        // " AND " is always added.
        if (receiptType != null){
        	if (selection.length() > 0) {
        		selection += " AND ";
        	}
        	// The type column is qualified with the table name so the later replace can turn it
        	// into the join alias "a".
        	selection += "receipts.type = ?";
        	args.add(String.valueOf(receiptType));
        } 
        if (registered != null){
        	if (selection.length() > 0) {
        		selection += " AND ";
        	}
        	if (registered) {
        		// true keeps only receipts whose fik equals NEREGISTROVAT. false keeps the others.
        		// Receipts with a null fik match neither branch, because a comparison with NULL is
        		// never true.
        		selection += "fik== ?";
        	} else {
        		selection += "fik<> ?";
        	}
        	// The argument order is from, to, then type if present, then the fik value. It must
        	// follow the order in which placeholders were appended.
        	args.add("NEREGISTROVAT");
        }
        // Prepare list of all receipts
        int size = getReceipts(context, list, selection, args.toArray(new String[args.size()]));

        if (listener != null) listener.onProgress("Reading receipts...");
       
        // Create map for per receipt items
        Map<Long, List<Item>> map = new HashMap<Long, List<Item>>();
        Receipt rec;
        // Each receipt gets a fresh empty item list, which is also registered in the map. Receipts
        // without items keep an empty list rather than null.
        for (Iterator<Receipt> it = list.iterator(); it.hasNext(); ) {
        	rec = it.next();
        	rec.setItems(new ArrayList<Item>());
        	// The map holds the same list instances the receipts hold, so adding to a map entry
        	// fills the receipt directly.
        	map.put(rec.getId(), rec.getItems());
            }

        // Item columns prefixed by the items table alias
        String cols = "";
        // Builds a column list such as "b._id,b.type,…" in ITEM_PROJECTION order, so
        // setItemByCursor can read the join rows by position.
        for (String s : ITEM_PROJECTION) {
        	cols += (cols.isEmpty() ? "" : ",") + "b." + s;
        }

        // Add condition to receipt's selection
        selection = selection.replace("receipts", "a");
        // This placeholder is appended last, so its argument is added to the end of args after the
        // receipt arguments.
        selection += " AND b.type= ?";
        args.add(String.valueOf(ITEM_TYPE_RECEIPT));
        
		// The inner join drops receipts without items from this query only. Those receipts still
		// sit in the list with empty item lists.
		String sql = "SELECT " + cols + " FROM receipts a INNER JOIN items b ON a._id=b.parent_id";
		sql += " WHERE " + selection;
		// Ordering by item id keeps each receipt's items in insertion order.
		sql += " ORDER BY b._id ASC";

        EetDbHelper mDbHelper = new EetDbHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        if (listener != null) listener.onProgress("Selecting items for " + size + "receipts...");
        List<Item> list1;
        Cursor cursor = db.rawQuery(sql, args.toArray(new String[args.size()]));
        Item item;
        if (cursor.moveToFirst()) {
            do {
            	// getCount here forces the whole result to be counted once; later calls return the
            	// cached value.
            	if (listener != null) listener.onProgress("Processing item " + (cursor.getPosition() + 1) + "/" + cursor.getCount() + "...");
                item = new Item();
            	setItemByCursor(item, cursor);
            	if (item.type == ITEM_TYPE_RECEIPT) {
            		// An item whose parent is not among the loaded receipts is ignored.
            		list1 = map.get(item.parentId);
            		if (list1 != null) {
            			list1.add(item);
            		}
            	}
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        // Returns the number of receipts, not items. It equals the size computed before the item
        // query.
        return list.size();
    }

    /**
     * Get receipt by ID.
     * 
     * @param context
     * @param id of receipt
     * @return receipt or null
     */
    public Receipt getReceiptById(Context context, long id) {
    	// Returns null when no receipt has this id. Items are not loaded.
    	Receipt ret = null;

    	EetDbHelper mDbHelper = new EetDbHelper(context);

    	// gets the data repository in read mode
    	SQLiteDatabase db = mDbHelper.getReadableDatabase();

    	String[] args = { String.valueOf(id) };

    	Cursor cursor = db.query(
    			"receipts",  // The table to query
    			RECEIPT_PROJECTION,         // The columns to return
    			"_id = ?",                  // The columns for the WHERE clause
    			args,               // The values for the WHERE clause
    			null,                       // don't group the rows
    			null,                       // don't filter by row groups
    			null               // The sort order
    			);

        if (cursor.moveToFirst()) {
        	ret = new Receipt();
        	setReceiptByCursor(ret, cursor);
        }
        cursor.close();
        db.close();
        return ret;
    }
    
    /**
     * Get first Receipt found by specified field and value.
     * 
     * @param context
     * @param field - name of field to find for
     * @param value to find
     * 
     * @return the first Receipt found or null
     */
    public Receipt getReceiptByField(Context context, String field, String value) {
    	
    	Receipt ret = null;
        EetDbHelper mDbHelper = new EetDbHelper(context);
        // gets the data repository in read mode
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        
        // field becomes part of the SQL text, so it must be an existing receipts column name. Only
        // value is bound as an argument.
        String selection = field + " = ?"; 
        String[] args = {value}; 
       
        // No sort order is given, so which matching row counts as "first" is up to SQLite.
        Cursor cursor = db.query(
        		"receipts",  // The table to query
        		RECEIPT_PROJECTION,         // The columns to return
        		selection,                  // The columns for the WHERE clause
        		args,               // The values for the WHERE clause
        		null,                       // don't group the rows
        		null,                       // don't filter by row groups
        		null               // The sort order
            );
        
        if (cursor.moveToFirst()) {
        	ret = new Receipt();
        	setReceiptByCursor(ret, cursor);
        }

        cursor.close();
        db.close();
        
        return ret;
    }

    
    /**
     * Get list of Receipts found by specified field and its value
     * 
     * @param context
     * @param field - name of field to find for
     * @param value to find
     * @return list of receipts
     */
    public List<Receipt> getReceiptsByField(Context context, String field, String value) {
    	List<Receipt> list = new ArrayList<Receipt>();
    	// field becomes part of the SQL text, while value is bound. The results are ordered by
    	// datetime through getReceipts.
    	getReceipts(context, list, field + " = ?", new String[] {value});
		return list;
    }
    
    /**
     * Get last closing.
     * 
     * @param context
     * @return closing receipt or null
     */
    public Receipt getLastClosing(Context context) {
    	Receipt ret = null;
    	
    	EetDbHelper mDbHelper = new EetDbHelper(context);
    	SQLiteDatabase db = mDbHelper.getReadableDatabase();

    	// The latest PLU statement by datetime counts as the last closing.
    	Cursor cursor = db.query(
    			"receipts",          // The table to query
    			RECEIPT_PROJECTION,
    			"type = ?", 
    			new String[] { String.valueOf(RECEIPT_TYPE_PLU_STATEMENT) }, 
    			null, 
    			null, 
    			"datetime DESC LIMIT 1"
    			);
    	if (cursor.moveToFirst()) {
    		ret = new Receipt();
    		setReceiptByCursor(ret, cursor);
    	}
    	cursor.close();
    	db.close();
    	return ret;
    }

    /**
     * Get last receipt (payment).
     * 
     * @param context
     * @return payment receipt or null
     */
    public Receipt getLastReceipt(Context context) {
    	Receipt ret = null;
    	
    	EetDbHelper mDbHelper = new EetDbHelper(context);
    	SQLiteDatabase db = mDbHelper.getReadableDatabase();

    	// Uses the payment-receipt exclusions and takes the newest row by datetime.
    	Cursor cursor = db.query(
    			"receipts", // The table to query
    			RECEIPT_PROJECTION,
    			SELECTION_RECEIPTS, 
    			SELECTION_RECEIPTS_ARGS, 
    			null, 
    			null, 
    			"datetime DESC LIMIT 1"
    			);
    	if (cursor.moveToFirst()) {
    		ret = new Receipt();
    		setReceiptByCursor(ret, cursor);
    	}
    	cursor.close();
    	db.close();
    	return ret;
	}
    
    /**
     * Store list of receipts and their items into database.
     * 
     * @param context
     * @param list of receipts
     */
    public void insertListReceipts(Context context, List<Receipt> list) {
    	
    	EetDbHelper mDbHelper = new EetDbHelper(context);
	    SQLiteDatabase db = mDbHelper.getWritableDatabase();
	    // All receipts and their items go in one transaction, so a failure before
	    // setTransactionSuccessful discards the whole batch.
	    db.beginTransaction();
    	for(Receipt receipt : list) {
			// Null entries in the list are skipped.
			if (receipt == null) {
				continue;
			}
	    	// Insert new receipt
	       	ContentValues values = receiptValues(receipt);
    		// The receipt id is written back into the receipt before its items are linked to it.
    		long receiptId = db.insert("receipts", null, values);
    		receipt.setId(receiptId);

    		// Insert its items
	        for (Item item: receipt.getItems()) {
	        	item.parentId = receiptId;
	        	// Insert item and get its id
	     	    item.id = db.insert("items", null, itemValues(item));
	        }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
	    db.close();
    }

    /**
     * Update existing receipts with the same id (items are not updated).
     * 
     * @param context
     * @param list of receipts
     */
    public void updateListReceipts(Context context, List<Receipt> list) {
    	
    	// Items are not touched. Receipts whose id matches no row are silently skipped.
    	EetDbHelper mDbHelper = new EetDbHelper(context);
	    SQLiteDatabase db = mDbHelper.getWritableDatabase();
	    db.beginTransaction();
    	for(Receipt receipt : list) {
       	    ContentValues values = receiptValues(receipt);
			String where = "_id = ?";
			String[] args = {String.valueOf(receipt.getId())};
			db.update("receipts", values, where, args);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
	    db.close();
    }
    
    /**
     * Delete all items that have receipt as parent.
     * 
     * @param context
     * @param parentId
     * @return number of items deleted
     */
    public int deleteReceiptItemsByParentId(Context context, long parentId) {
    	// Deletes only receipt items (type 0). Ware and category rows that share the parent_id
    	// value are kept.
    	int res = 0;
    	EetDbHelper mDbHelper = new EetDbHelper(context);
 	    SQLiteDatabase db = mDbHelper.getWritableDatabase();
 	    String where = "parent_id = ? AND type = ?";
 	    String[] args = { String.valueOf(parentId), String.valueOf(ITEM_TYPE_RECEIPT) };
 	    res = db.delete("items", where, args);
 	    db.close();
 	    return res;
    }

    /**
     * Delete all items of type.
     * 
     * @param context
     * @param type
     * @return number of items deleted
     */
    public int deleteItemsByType(Context context, int type) {
    	int res = 0;
    	EetDbHelper mDbHelper = new EetDbHelper(context);
 	    SQLiteDatabase db = mDbHelper.getWritableDatabase();
 	    String where = "type = ?";
 	    String[] args = { String.valueOf(type) };
 	    res = db.delete("items", where, args);
 	    db.close();
 	    return res;
    }

    /**
     * Delete all items from specified receipte type and interval.
     * 
     * @param context
     * @param type of receipts - optional - null for the payment receipts (the history's list)
     * @param from date
     * @param to date
     * @return number of records deleted
     */
    public int deleteItemsByReceiptType(Context context, Integer type, long from, long to) {

		// The date range here includes both ends, unlike the half-open ranges used by the readers.
		// Receipt lines are matched by their type column (ITEM_TYPE_RECEIPT).
		String query = "DELETE FROM items\n"
+ "WHERE type = 0\n"
+ "  AND parent_id IN (\n"
+ "    SELECT parent_id FROM items i\n"
+ "    INNER JOIN receipts r\n"
+ "    ON i.parent_id = r._id\n"
+ "    WHERE r.datetime >= ? AND r.datetime <= ?\n"
+ "      AND " + (type != null ? "r.type = ?" : SELECTION_RECEIPTS.replace("type", "r.type")) + "\n"
+ "  )"
;
		EetDbHelper mDbHelper = new EetDbHelper(context);
    	SQLiteDatabase db = mDbHelper.getWritableDatabase();

    	// type argument only when the type condition is present
    	ArrayList<String> args = new ArrayList<String>();
    	// The argument order is from, to, then type, matching the placeholder order in the query.
    	args.add(String.valueOf(from));
    	args.add(String.valueOf(to));
    	args.addAll(type != null ? Arrays.asList(String.valueOf(type)) : Arrays.asList(SELECTION_RECEIPTS_ARGS));
    	Cursor c = db.rawQuery(query, args.toArray(new String[args.size()]));
    	int count = c.getCount();
    	c.close();
    	db.close();
    	return count;
    }
    
    /**
     * Delete item by ID.
     * 
     * @param context
     * @param id
     * @return number of items deleted
     */
    public int deleteItemById(Context context, long id) {
    	int res = 0;
    	EetDbHelper mDbHelper = new EetDbHelper(context);
 	    SQLiteDatabase db = mDbHelper.getWritableDatabase();
 	    String where = "_id = ?";
 	    String[] args = { String.valueOf(id) };
 	    res = db.delete("items", where, args);
 	    db.close();
 	    return res;
    }
    
    /**
     * Delete all items with type > ITEM_TYPE_RECEIPT within category (items where parent_id = parentId) 
     * 
     * @param context
     * @param parentId - id of ware category
     * @return number of items deleted
     */
    public int deleteCategory(Context context, long parentId) {
    	// type > 0 covers ware items (1) and categories (2). Receipt items with the same parent_id
    	// are kept.
    	int res = 0;
    	EetDbHelper mDbHelper = new EetDbHelper(context);
 	    SQLiteDatabase db = mDbHelper.getWritableDatabase();
 	    String where = "parent_id = ? AND type > ?";
 	    String[] args = { String.valueOf(parentId), String.valueOf(ITEM_TYPE_RECEIPT) };
 	    res = db.delete("items", where, args);
 	    db.close();
 	    return res;
    }

    /**
     * Delete receipt by ID.
     * 
     * @param context
     * @param id
     * @return number of receipts deleted
     */
    public int deleteReceipt(Context context, long id) {
    	// Only the receipt row is deleted. Its items are removed separately through
    	// deleteReceiptItemsByParentId.
    	int res = 0;
    	EetDbHelper mDbHelper = new EetDbHelper(context);
 	    SQLiteDatabase db = mDbHelper.getWritableDatabase();
 	    String where = "_id = ?";
 	    String[] args = { String.valueOf(id) };
 	    res = db.delete("receipts", where, args);
 	    db.close();
 	    return res;
    }

    /**
     * Delete all receipts.
     * 
     * @param context
     * @return number records deleted
     */
    public int deleteReceipts(Context context) {
    	// A null where clause deletes every row. The returned count is the number of deleted
    	// receipts.
    	EetDbHelper mDbHelper = new EetDbHelper(context);
 	    SQLiteDatabase db = mDbHelper.getWritableDatabase();
 	    int res = db.delete("receipts", null, null);
 	    db.close();
 	    return res;
    }

    /**
     * Delete receipts for specified type and date interval. 
     * 
     * @param context
     * @param from date
     * @param to date
     * @param type of receipts - optional - null for the payment receipts (the history's list)
     * @return number records deleted
     */
    public int deleteReceipts(Context context, Integer type, long from, long to) {
    	EetDbHelper mDbHelper = new EetDbHelper(context);
 	    SQLiteDatabase db = mDbHelper.getWritableDatabase();
 	    // Both ends of the date range are inclusive. With a null type, the payment receipts
 	    // (SELECTION_RECEIPTS, as the history lists them) in the range are deleted.
 	    String where = "datetime >= ? AND datetime <= ? AND " + (type != null ? "type = ?" : SELECTION_RECEIPTS);
 	    String[] args = type != null
 	    		? new String[] {String.valueOf(from), String.valueOf(to), String.valueOf(type)}
 	    		: new String[] {String.valueOf(from), String.valueOf(to), SELECTION_RECEIPTS_ARGS[0], SELECTION_RECEIPTS_ARGS[1], SELECTION_RECEIPTS_ARGS[2]};
 	    int res = db.delete("receipts", where, args);
 	    db.close();
 	    return res;
    }

    /**
     * Shared item reader. Results are ordered by row id, and the list is empty when nothing
     * matches.
     */
    private List<Item> getItems(Context context, String selection, String[] args) {
    	List<Item> list = new ArrayList<Item>();
    	
    	EetDbHelper mDbHelper = new EetDbHelper(context);
    	SQLiteDatabase db = mDbHelper.getReadableDatabase();
    	
    	Cursor cursor = db.query(
    			"items",  // The table to query
    			ITEM_PROJECTION,             // The columns to return
    			selection,                  // The columns for the WHERE clause
    			args,               // The values for the WHERE clause
    			null,                       // don't group the rows
    			null,                       // don't filter by row groups
    			"_id ASC"               // The sort order
    			);
    	
    	if (cursor.moveToFirst()) {
    		// looping through all rows and adding to list
    		do {
    			Item item = new Item();
    			setItemByCursor(item, cursor);
    			list.add(item);
    		} while (cursor.moveToNext());
    	}
    	
    	cursor.close();
    	db.close();
    	
		return list;
    }
    
    /**
     * Get many items by specified parent id and collect them into list.
     * 
     * @param context
     * @param type of item - 0: item from receipt, 1: ware item, 2:category item
     * @param parentId of items to search for
     * @return List of items
     */
    public List<Item> getItemsByTypeAndParentId(Context context, int type, long parentId) {
    	// Type 0 with a receipt id returns that receipt's items. Types 1 and 2 use parent_id for
    	// the category.
    	return getItems(
    			context,
    			"type = ? AND parent_id = ?", 
    			new String[] { String.valueOf(type), String.valueOf(parentId) }
    	);
    }
   
    /**
     * Get many items for specified interval of parent IDs and collect them into list.
     * 
     * @param context
     * @param type of item - 0: item from receipt, 1: ware item, 2:category item
     * @param from - lower parentId of items to search for
     * @param to - upper parentId of items to search for
     * @return List of items
     */
    public List<Item> getItemsByTypeAndParentIdInterval(Context context, int type, long from, long to) {
    	// Both ends of the parentId interval are inclusive.
    	return getItems( 
    			context,
    			"type = ? AND parent_id >= ? AND parent_id <= ?", 
    			new String[] { String.valueOf(type), String.valueOf(from), String.valueOf(to) }
    	);
    }
    
    /**
     * Get many items by type and return them in list.
     * 
     * @param context
     * @param type of item - 0: item from receipt, 1: ware item, 2:category item
     * @return List of items found
     */
    public List<Item> getItemsByType(Context context, int type) {
    	return getItems( 
    			context, 
    			"type = ?", 
    			new String[] {String.valueOf(type)} 
    	);
    }

    /**
     * Get many items by item type and vat value.
     * 
     * @param context
     * @param type of item: 0: item from receipt, 1: ware item, 2:category item
     * @param vat
     * @return List of items found
     */
    public List<Item> getItemsByTypeAndVat(Context context, int type, double vat) {
    	// The vat argument is bound as the text of a double, e.g. 21 becomes "21.0". This matches
    	// how itemValues stores vat.
    	return getItems( 
    			context,
    			"type = ? AND vat = ?", 
    			new String[] {String.valueOf(type), String.valueOf(vat)} 
    	);
    }
    
    /**
     * Get ware items by code.
     * 
     * @param context
     * @param codeStr
     * @return Ware item
     */
    public Item getWareItemByCode(Context context, String codeStr) {
    	// Null or empty codes return null without opening the database.
    	if (TextUtils.isEmpty(codeStr)) {
    		return null;
    	}
    	Item ret = null;
    	
    	EetDbHelper mDbHelper = new EetDbHelper(context);
   	    SQLiteDatabase db  = mDbHelper.getReadableDatabase();
   	    
   	    String selection = "type = ? AND code =  ?";
   	    String[] selectionArgs = new String[] { "" + ITEM_TYPE_WARE, codeStr };
   	    // No sort order is given, so with duplicate codes the returned row is whichever SQLite
   	    // yields first.
   	    Cursor cursor = db.query("items", ITEM_PROJECTION, selection, selectionArgs, null, null, null);
   	    
        if (cursor.moveToFirst()) {
        	ret = new Item();
        	setItemByCursor(ret, cursor);
        }
        cursor.close();
        db.close();
   	    return ret;
    }
    
    /**
     * Get ware items by name.
     * 
     * @param context
     * @param name
     * @return Ware item
     */
    public Item getWareItemByName(Context context, String name) {
    	Item ret = null;
    	EetDbHelper mDbHelper = new EetDbHelper(context);
    	SQLiteDatabase db = mDbHelper.getReadableDatabase();
    	
    	String selection = "type = ? AND name =  ?";
    	String[] selectionArgs = new String[] { "" + ITEM_TYPE_WARE, name };
    	// With duplicate names, the returned row is whichever SQLite yields first.
    	Cursor cursor = db.query("items", ITEM_PROJECTION, selection, selectionArgs, null, null, null);
    	
    	if (cursor.moveToFirst()) {
    		ret = new Item();
    		setItemByCursor(ret, cursor);
    	}
    	cursor.close();
    	db.close();
    	return ret;
    }
    
    /**
     * Get Item by ID.
     * 
     * @param context
     * @param id
     * @return Item
     */
    public Item getItemById(Context context, long id) {
    	Item ret = null;
    	EetDbHelper mDbHelper = new EetDbHelper(context);
   	    SQLiteDatabase db = mDbHelper.getReadableDatabase();
   	    
   	    String selection = "_id =  ?";
   	    String[] selectionArgs = { "" + id };
   	    
   	    Cursor cursor = db.query("items", ITEM_PROJECTION, selection, selectionArgs, null, null, null);
   	    
        if (cursor.moveToFirst()) {
        	ret = new Item();
        	setItemByCursor(ret, cursor);
        }
        cursor.close();
        db.close();
   	    return ret;
    }

    /**
     * Calculate sum of all receipts in interval.
     * 
     * @param from date
     * @param to date
     * @return sum
     */
    public double getSum(Context context, long from, long to) {
    	double ret = 0;
    	
    	EetDbHelper mDbHelper = new EetDbHelper(context);
    	SQLiteDatabase db = mDbHelper.getReadableDatabase();
    	
    	// Sums only normal receipts (type 0), over the half-open range from inclusive to
    	// exclusive.
    	String[] sumColumns = new String[] {"SUM(sum)"};
    	Cursor cursor = db.query(
    			"receipts", 
    			sumColumns,
    			"datetime >= ? AND datetime <  ? AND type =  ?", 
    			new String[] {String.valueOf(from), String.valueOf(to), String.valueOf(RECEIPT_TYPE_NORMAL)}, 
    			null, 
    			null, 
    			null
    	);

    	if (cursor.moveToFirst()) {
    		// SUM over no rows is NULL, which Android's cursor returns as 0.0 from getDouble.
    		ret = cursor.getDouble(0);
		}
		cursor.close();
    	db.close();
		return ret;
    }

    /**
     * Calculate sum of all receipts in interval.
     * 
     * @param from date
     * @param to date
     * @param type of receipt - see RECEIPT_TYPE_*
     * @param paymentMethod index 0-6 of paid_by column, null for total sum
     * @param registered - when not null, only receipts with fik == NEREGISTROVAT are summed
     * @return sum
     */
    public double getSumByPaymentMethod(Context context, long from, long to, int type, Integer paymentMethod, Boolean registered) {
    	double ret = 0;
    	
    	EetDbHelper mDbHelper = new EetDbHelper(context);
    	SQLiteDatabase db = mDbHelper.getReadableDatabase();
    	// paymentMethod selects a paid_by_N column, and null means the total "sum" column.
    	String fm = null;
    	if (paymentMethod != null) {
    		switch (paymentMethod) {
    		case 0:
    			fm = "paid_by_0";
    			break;
    		case 1:
    			fm = "paid_by_1";
    			break;
    		case 2:
    			fm = "paid_by_2";
    			break;
    		case 3:
    			fm = "paid_by_3";
    			break;
    		case 4:
    			fm = "paid_by_4";
    			break;
    		case 5:
    			fm = "paid_by_5";
    			break;
    		case 6:
    			fm = "paid_by_6";
    			break;
    		}
    	} else {
    		fm = "sum";
    	}
    	// Only a column name chosen above is concatenated into the SQL, never caller text.
    	String[] sumColumns = new String[] {"SUM(" + fm + ")"};
    	// The range is half-open: from is inclusive and to is exclusive. The argument order is
    	// from, to, type, then the fik value when it is added.
    	String where = "datetime >= ?  AND datetime < ?  AND type = ?";
    	List<String> args = new ArrayList<String>(Arrays.asList(String.valueOf(from), String.valueOf(to), String.valueOf(type)));
    	if (registered != null) {
    		where += "  AND fik = ?";
    		args.add("NEREGISTROVAT");
    	}

    	Cursor cursor = db.query(
    			"receipts", 
    			sumColumns,
    			where,
    			args.toArray(new String[args.size()]), 
    			null, 
    			null, 
    			null
    	);

    	if (cursor.moveToFirst()) {
    		ret = cursor.getDouble(0);
		}
		cursor.close();
    	db.close();
		return ret;
    }

    /**
     * Helper interface for data dump
     */
    public interface DumpListener {
    	/**
    	 * Called at start of table dump
    	 * 
    	 * @param tableName
    	 */
    	public void onDumpTableStart(String tableName);
    	/**
    	 * Called on end of table dump
    	 */
    	public void onDumpTableEnd();
    	/**
    	 * Called on every table row
    	 * @param line
    	 */
    	public void onDumpLine(String line);
    }
    
    /**
     * Dump database tables 
     * @param listener
     */
    public void dump(Context context, DumpListener listener) {
    	// write receipts
    	dumpTable(context, "receipts", listener);
    	// write items
    	dumpTable(context, "items", listener);
    	// write messages
    	dumpTable(context, "messages", listener);
    }
    
    /**
     * Writes one header line of column names, then one CSV line per row. onDumpTableStart and
     * onDumpTableEnd always bracket the lines, even for an empty table.
     */
    private void dumpTable(Context context, String tableName, DumpListener listener) {
    	listener.onDumpTableStart(tableName);
 	    SQLiteDatabase db = new EetDbHelper(context).getReadableDatabase();
 	    // A null projection returns every column of the table, in table order.
 	    Cursor cursor = db.query(tableName,  // The table to query
    			null,             // The columns to return
    			null,                  // The columns for the WHERE clause
    			null,               // The values for the WHERE clause
    			null,                       // don't group the rows
    			null,                       // don't filter by row groups
    			null               // The sort order
    			);
    	if (cursor != null) {
        	listener.onDumpLine(logCulomnNames(cursor));
        	if (cursor.moveToFirst()) {
        		// send every row to the listener
    			do {
    				listener.onDumpLine(logValues(cursor));
    			} while (cursor.moveToNext());
    		}

    		cursor.close();
    	}
    	listener.onDumpTableEnd();
    }

    /**
     * Create one line string from table columns names
     * 
     * @param cursor
     * @return string
     */
    private String logCulomnNames(Cursor cursor)  {
    	// The column names are joined with commas, with no trailing comma, and the line ends with
    	// a newline.
    	StringBuilder sb = new StringBuilder();
    	int columnCount = cursor.getColumnCount();
    	for (int i = 0; i < columnCount; i++) {
    		sb.append(cursor.getColumnName(i));
    		if (i < columnCount - 1) {
    			sb.append(",");
    		}
    	}
    	sb.append("\n");
    	return sb.toString();
    }
    
    /**
     * Assign values of current row in cursor into string.
     * 
     * @param cursor
     * @return string
     */
    private String logValues(Cursor cursor)  {
    	StringBuilder sb = new StringBuilder();
    	int columnCount = cursor.getColumnCount();
    	for (int i = 0; i < columnCount; i++) {
    		// Each value is read as a string and passed through DataHelper.escapeCsv before
    		// joining.
    		sb.append(DataHelper.escapeCsv(cursor.getString(i)));
    		if (i < columnCount - 1) {
    			sb.append(",");
    		}
    	}
    	sb.append("\n");
    	return sb.toString();
    }
    
    /**
     * Assign values of current row in cursor into Message object.
     * 
     * @param message
     * @param cursor
     */
    private void setMessageByCursor(Message message, Cursor cursor) {
    	// Index 0 is "_id" in MESSAGE_PROJECTION. Every index below is the position of that column
    	// in the array.
    	message.id = cursor.getLong(0);
    	message.createdAt = cursor.getLong(1);
    	message.attempts = cursor.getInt(2);
    	message.src = cursor.getString(3);
    	message.dst = cursor.getString(4);
    	message.subject = cursor.getString(5);
        message.body = cursor.getString(6);
        message.lastError = cursor.getString(7);
    }
    
    /**
     * Create content values for Message.
     * 
     * @param message
     * @return
     */
    private ContentValues messageValues(Message message) {
    	ContentValues values = new ContentValues();
    	values.put("created_at", message.createdAt);
    	values.put("attempts", message.attempts);
    	values.put("src", message.src);
    	values.put("dst", message.dst);
    	values.put("subject", message.subject);
    	values.put("body", message.body);
     	values.put("last_error", message.lastError);
     	return values;
    }

    /**
     * Insert new message into database.
     * 
     * @param context
     * @param message - message to insert
     * @return newly created message id
     */
    public long insertMessage(Context context, Message message) {
    	EetDbHelper mDbHelper = new EetDbHelper(context);
 	    SQLiteDatabase db = mDbHelper.getWritableDatabase();
 	    // The new id is written back into the message. A failed insert yields -1.
 	    long newRowId = db.insert("messages", null, messageValues(message));
 	    message.id = newRowId;
 	    db.close();
 	    return newRowId;
    }
    
    /**
     * Get message from DB by id.
     * @param context
     * @param id
     * @return Message
     */
    public Message getMessageById(Context context, long id) {
    	Message message = null;
    	EetDbHelper mDbHelper = new EetDbHelper(context);
    	SQLiteDatabase db = mDbHelper.getReadableDatabase();
    	String[] args = { String.valueOf(id) };
    	Cursor cursor = db.query(
    			"messages", // The table to query
    			MESSAGE_PROJECTION, // The columns to return
    			"_id = ?", // The columns for the
    														// WHERE clause
    			args, // The values for the WHERE clause
    			null, // don't group the rows
    			null, // don't filter by row groups
    			null // The sort order
    	);
    	if (cursor.moveToFirst()) {
    		message = new Message();
    		setMessageByCursor(message, cursor);
    	}
    	cursor.close();
    	db.close();
    	return message;
    }
    
    /**
     * Get all messages in DB.
     * 
     * @param context
     * @return list of messages
     */
    public List<Message> getMessages(Context context) {
    	List<Message> list = new ArrayList<Message>();
 	    SQLiteDatabase db = new EetDbHelper(context).getReadableDatabase();
 	    // Messages come back oldest first by created_at.
 	    Cursor cursor = db.query("messages",  // The table to query
    			MESSAGE_PROJECTION,             // The columns to return
    			null,                  // The columns for the WHERE clause
    			null,               // The values for the WHERE clause
    			null,                       // don't group the rows
    			null,                       // don't filter by row groups
    			"created_at ASC"               // The sort order
    			);
    	if (cursor.moveToFirst()) {
    		// looping through all rows and adding to list
    		do {
    			Message message = new Message();
    			setMessageByCursor(message, cursor);
    			list.add(message);
    		} while (cursor.moveToNext());
    	}
    	cursor.close();
    	db.close();
    	return list;
    }

    /**
     * Delete message by ID.
     * 
     * @param context
     * @param id
     * @return number of messages deleted
     */
    public int deleteMessageById(Context context, long id) {
    	EetDbHelper mDbHelper = new EetDbHelper(context);
 	    SQLiteDatabase db = mDbHelper.getWritableDatabase();
 	    String where = "_id = ?";
 	    String[] args = { String.valueOf(id) };
 	    int res = db.delete("messages", where, args);
 	    db.close();
 	    return res;
    }
    
    /**
     * Update existed message in database.
     * 
     * @param context
     * @param message - updated value for message
     * @return count of updated rows which is 1 when message was successfully updated
     */
    public int updateMessage(Context context, Message message) {
    	// Every column except "_id" is overwritten from the message. A count of 0 means no row has
    	// that id.
    	ContentValues values = messageValues(message);
    	String where = "_id = ?";
    	String[] args = { String.valueOf(message.id) };
    	EetDbHelper dbHelper = new EetDbHelper(context);
 	    SQLiteDatabase db = dbHelper.getWritableDatabase();
 	    int count = db.update("messages", values, where, args);
 	    db.close();
	    return count;
    }

}
