/*
 * Keeps the app's settings in one place: constants for card terminal types, colours, hardware ids
 * and country states, a few static fields set at start-up, and many small accessors that each read
 * or write one key of the default SharedPreferences. init is the entry point. It reads the stored
 * country state, sets the IS_* flags and detects the device into the private hardware field. It
 * then converts keys kept in a legacy form, fills each absent key with a default that may depend
 * on state and hardware, and on the first run seeds the ware database with sample items. The
 * accessors read the same store, so they return these defaults only after init has run, while
 * getHardware can detect the device on its own. Many numeric settings are kept as strings and
 * parsed with Integer.parseInt or Double.parseDouble on each read, and some of these throw when
 * the stored text is not a number.
 */
package cz.calnora.eet.babisjevul;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import androidx.documentfile.provider.DocumentFile;

import cz.calnora.DeviceTianyu;
import cz.calnora.Utils;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Every member is static, so settings and derived flags are shared by the whole process. Each
 * accessor looks up the default SharedPreferences of the Context it is given instead of caching
 * the store.
 */
public final class Configuration
{
	/**
	 * init's legacy conversion writes 2, 1 and 3 as the strings "2", "1" and "3" under
	 * cardTerminalType, and getCardTerminalType parses the stored string back to an int. These
	 * numbers are therefore part of the stored format and renumbering them would change the
	 * meaning of saved settings.
	 */
	public static final int CARD_TERMINAL_NONE = 0;
	public static final int CARD_TERMINAL_NEXO = 1;
	public static final int CARD_TERMINAL_SUMUP = 2;
	public static final int CARD_TERMINAL_RENBEZA = 3;
	public static final int CARD_TERMINAL_BESTERON = 4;
	public static final int CARD_TERMINAL_7PAY = 5;
	public static final int CARD_TERMINAL_NEXI = 6;
	public static final int CARD_TERMINAL_PAX = 7;
	/**
	 * Colours as "#RRGGBB" strings; WHITE uses lowercase hex digits. init passes several of them
	 * as the colour argument of the seeded ware items, for example RED for the ice items and BROWN
	 * for the beers.
	 */
	public static final String RED = "#f44336";
	public static final String PINK = "#E91E63";
	public static final String PURPLE = "#9C27B0";
	public static final String DEEP_PURPLE = "#673AB7";
	public static final String BLUE = "#2196F3";
	public static final String LIGHT_BLUE = "#03A9F4";
	public static final String LIGHT_BLUE600 = "#039BE5";
	public static final String CYAN = "#00BCD4";
	public static final String TEAL = "#009688";
	public static final String GREEN = "#4CAF50";
	public static final String LIGHT_GREEN = "#8BC34A";
	public static final String LIME = "#CDDC39";
	public static final String YELLOW = "#FFEB3B";
	public static final String AMBER = "#FFC107";
	public static final String ORANGE = "#FF9800";
	public static final String DEEP_ORANGE = "#FF5722";
	public static final String BROWN = "#795548";
	public static final String GREY = "#9E9E9E";
	public static final String BLUE_GREY = "#607D8B";
	public static final String BLACK = "#000000";
	public static final String WHITE = "#ffffff";
	public static final String INDIGO = "#3F51B5";

	/**
	 * NOT_DETECTED is the start value of the hardware field, and only getHardware tests for it.
	 * Ids 0 to 18 are positions in the 19-entry arrays built by getStringByHardware and
	 * getBooleanByHardware. Ids 101 to 104 and -1 fall outside those arrays, so those devices
	 * always get the first, generic argument. An id of 19 or more would also get the generic
	 * default unless both helpers and every call to them gained an argument.
	 */
	public static final int HARDWARE_NOT_DETECTED = -1;
	public static final int HARDWARE_GENERIC = 0;
	public static final int HARDWARE_JALTEVEX_IDT800 = 1;
	public static final int HARDWARE_JALTEVEX_ANYPOS100 = 2;
	public static final int HARDWARE_SUNMI_V1 = 3;
	public static final int HARDWARE_SUNMI_T1 = 4;
	public static final int HARDWARE_SUNMI = 5;
	public static final int HARDWARE_P2000 = 6;
	public static final int HARDWARE_ZKC_OLDMODELS = 7;
	public static final int HARDWARE_ZKC_5501 = 8;
	public static final int HARDWARE_ZONERICH = 9;
	public static final int HARDWARE_IMACHINE_A5 = 10;
	public static final int HARDWARE_IMACHINE_A15 = 11;
	public static final int HARDWARE_TC = 12;
	public static final int HARDWARE_ACLAS = 13;
	public static final int HARDWARE_TIANYU = 14;
	public static final int HARDWARE_TELPO = 15;
	public static final int HARDWARE_SENRAISE = 16;
	public static final int HARDWARE_Z108 = 17;
	public static final int HARDWARE_PAX = 18;
	public static final int HARDWARE_D1 = 101;
	public static final int HARDWARE_AX_Axxxx = 102;
	public static final int HARDWARE_IMACHINE_A1 = 103;
	public static final int HARDWARE_IMACHINE_A50 = 104;

	/**
	 * Country state ids, stored as an int under "state". init treats 0 specially: if the older
	 * isTaxable key is absent it stops before setting anything else, and if the key is present it
	 * switches the state to STATE_SK. The defaults for vat, tax, rounding, currency and seed
	 * prices all branch on these values.
	 */
	public static final int STATE_NOT_SET = 0;
	public static final int STATE_CZ = 1;
	public static final int STATE_SK = 2;
	public static final int STATE_DE = 3;
	public static final int STATE_HU = 4;
	public static final int STATE_EU = 5;

	/**
	 * Default parking ticket text, stored under ticketText by init when that key is absent. It is
	 * a Formatter pattern. %d takes the ticket number, and each of %td, %tm, %tY, %tH and %tM
	 * consumes its own argument, so String.format needs the number followed by the same date value
	 * five times. Formatter passes the {l}, {w} and {s} prefixes through as literal text.
	 */
	public static String DEFAULT_TEXT_TICKET = "{l}Parkovací lístek\n" +
			"{w}číslo %d\n\n" +
			"{s}Datum a čas příjezdu\n" +
			"{l}%td.%tm.%tY %tH:%tM\n\n" +
			"{s}Pečlivě uschovejte. První hodina\n" +
			"je ZDARMA. Každá další hodina je\n" +
			"zpoplatněná. Předložte u výjezdu\n" +
			"ke kontrole.\n\n";

	/**
	 * Default table layout as CSV text. The header names the columns type, name, x, y, width,
	 * height and background, and each row is one rectangle with its position, size and a "#RRGGBB"
	 * colour. Rows of type 0 are named BACKGROUND and rows of type 1 TABLE n. init replaces those
	 * two tokens with localized strings before storing the map. Because init also reassigns this
	 * field, later calls find nothing left to replace.
	 */
	private static String DEFAULT_TABLES_MAP = "type,name,x,y,width,height,background\n" +
			"0, BACKGROUND,    0,  0,  700,700, #404040\n" +
			"0, BACKGROUND,  500,  0,  200,300, #595959\n" +
			"0, BACKGROUND,  200,240,  300, 60, #595959\n" +
			"0, BACKGROUND,    0,240,   60,180, #595959\n" +
			"1, TABLE 1,  60, 60,  140,100, #FFD966\n" +
			"1, TABLE 2, 300, 60,  140,100, #FFD966\n" +
			"1, TABLE 3,  60,540,  140,100, #FFD966\n" +
			"1, TABLE 4, 280,540,  140,100, #FFD966\n" +
			"1, TABLE 5, 500,540,  140,100, #FFD966\n" +
			"1, TABLE 6, 200,360,  300, 60, #FFD966\n" +
			"0, BACKGROUND,  200,300,   60, 60, #FFD966\n";

	/**
	 * Default QR content; $QRDATA is a placeholder token inside the text. Like
	 * DEFAULT_TEXT_TICKET, the field is public and not final, so other code can reassign it.
	 */
	public static String DEFAULT_QR_STRING = "https://play.google.com/store/apps/details?id=cz.calnora.eet.uctenkovka&$QRDATA";

	/**
	 * Only init sets these, each to whether STATE equals its state id. After an init that gets
	 * past the early return, exactly one of them is true when the state is 1 to 5. Before init, or
	 * when init returns early, all are false. setState does not touch them, so they follow a new
	 * state only after the next init. isAdditionalCurrency and getExchangeRate branch on IS_SK.
	 */
	public static boolean IS_CZ;
	public static boolean IS_SK;
	public static boolean IS_DE;
	public static boolean IS_HU;
	public static boolean IS_EU;

	/**
	 * Localized text of the Item string resource, read once per init call. It stays null until
	 * init gets past its early return.
	 */
	public static String TEXT_ITEM;

	/**
	 * Current country state. init loads it, using STATE_SK when the key is absent, and setState
	 * updates both the store and this field. getVatsAsString reads the field directly instead of
	 * the store.
	 */
	public static int STATE;

	/**
	 * Detected device id. It holds HARDWARE_NOT_DETECTED until detectHardware runs, either from
	 * init or lazily from getHardware. detectHardware always ends on a concrete id,
	 * HARDWARE_GENERIC when nothing matches.
	 */
	private static int hardware = HARDWARE_NOT_DETECTED;
	/**
	 * Must run before other code relies on the IS_* flags, TEXT_ITEM or stored defaults. Many
	 * steps go through checkAndSetDefaultValue, which only fills absent keys, so stored values are
	 * kept across starts. Some writes are unconditional and happen on each call: removeDiacritics,
	 * isQrAsBitmap and usbPrinter on certain hardware, isInnerPrinter when the printer plugin flag
	 * is missing, and the timeout floor. The order of steps matters, because later defaults read
	 * the state, the hardware and values written earlier in the same call.
	 */
	static void init(Context ctx)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// getInt falls back to STATE_SK when "state" has never been written, so a fresh install
		// starts as SK. STATE_NOT_SET appears here only when 0 was stored explicitly.
		STATE = PreferenceManager.getDefaultSharedPreferences(ctx).getInt("state", STATE_SK);
		if (STATE == STATE_NOT_SET)
		{
			// Converting from old version
			if (!prefs.contains("isTaxable"))
			{
				// Returning here leaves the IS_* flags false, TEXT_ITEM null, hardware undetected
				// and no defaults written. This method does not set a state in that case.
				return;
			}
			// Settings that already contain isTaxable are switched to STATE_SK through setState.
			// setState also updates STATE before the flags below are derived from it.
			setState(ctx, STATE_SK);
		}
		IS_CZ = STATE == STATE_CZ;
		IS_SK = STATE == STATE_SK;
		IS_HU = STATE == STATE_HU;
		IS_DE = STATE == STATE_DE;
		IS_EU = STATE == STATE_EU;

		TEXT_ITEM = EkasaUtils.getString(ctx, R.string.Item);

		// Must come before any getStringByHardware or getBooleanByHardware call. Those helpers
		// index by the hardware field; while it is still -1 the index throws and every device
		// would get the generic value.
		detectHardware();

		// Starting PIN-type defaults: settings and CHDU "1", storno "2", menu and app "0". Before
		// any of them is written, the PIN check near the end lowers the settings group and the
		// storno group to "0" when the matching PIN is empty.
		String deviceIdDef = "";
		String pinTypeForSettingsDef = "1";
		String pinTypeForChduDef = pinTypeForSettingsDef;
		String pinTypeForStornoDef = "2";
		String pinTypeForMenuDef = "0";
		String pinTypeForAppDef = "0";

		checkAndSetDefaultValue(prefs, "shopId", "11");

		// Runs once per install, because deviceId is written at once. Devices without their own
		// label default to the device model. A model longer than 20 characters is cut to its first
		// 19, so a 25-character model gives 19 characters, while a model of exactly 20 is kept
		// whole. Detected devices get the label the helper returns for their id.
		if (!prefs.contains("deviceId"))
		{
			String model = Build.MODEL;
			deviceIdDef = getStringByHardware(model.length() > 20 ? model.substring(0,19) : model,
					"IDT 800", "AnyPos 100", "SUNMI V1", "SUNMI T1", "SUNMI", "P2000", "Zonerich", "ZKC", "ZKC H5501", "iMachine", "iMachine A15", "Touch T1", "ACLAS",
					"TIANYU P30", "Telpo", "Senraise", "ZCS Z108", "PAX");
			prefs.edit().putString("deviceId", deviceIdDef).apply();
		}
		// One-time conversion of the storage flag. On API 23 and newer, or when the stored path
		// equals the default external storage directory plus a trailing slash, the path is cleared
		// and marked as not user-chosen, so getStoragePath returns the default. Otherwise the
		// stored path is kept and marked as user-chosen. Below API 23 an empty path is also marked
		// user-chosen, and getStoragePath still falls back to the default for it.
		if (!prefs.contains("isUserStoragePath"))
		{
			String s = prefs.getString("storagePath", "");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M || s.equals(Environment.getExternalStorageDirectory() + "/"))
			{
				prefs.edit().putBoolean("isUserStoragePath", false).apply();
				prefs.edit().putString("storagePath", "").apply();
			}
			else
			{
				prefs.edit().putBoolean("isUserStoragePath", true).apply();
			}
		}

		// Fixed path in the root of external storage. The raw keystore resource is copied there
		// only when no file exists at that path, so this step does not overwrite an existing file.
		// Utils.createFileFromInputStream does the copy, and the stream is closed afterwards with
		// any close error ignored.
		String certFilePath = Environment.getExternalStorageDirectory() + "/certifikat-test2.p12";
		File certFile = new File(certFilePath);

		// Create cert file if not exists
		if (!certFile.exists())
		{
			InputStream is1 = ctx.getResources().openRawResource(R.raw.keystore);
			Utils.createFileFromInputStream(is1, certFilePath);
			try
			{
				is1.close();
			}
			catch (Exception ignore){}
		}

		checkAndSetDefaultValue(prefs, "certPassword", "<CERT_PASSWORD>");
		checkAndSetDefaultValue(prefs, "simplifiedMode", false);

		// Each legacy boolean flag is converted into a cardTerminalType value
		// (CARD_TERMINAL_SUMUP, NEXO, RENBEZA) and then removed, so the conversion happens only
		// once. If several flags exist, the last one checked, isRenbeza, wins.
		if (prefs.contains("isSumUp"))
		{
			prefs.edit().putString("cardTerminalType", "2").apply();
			prefs.edit().remove("isSumUp").apply();
		}

		if (prefs.contains("isNexo"))
		{
			prefs.edit().putString("cardTerminalType", "1").apply();
			prefs.edit().remove("isNexo").apply();
		}

		if (prefs.contains("isRenbeza"))
		{
			prefs.edit().putString("cardTerminalType", "3").apply();
			prefs.edit().remove("isRenbeza").apply();
		}

		// Numbering defaults are stored as strings. getNextReceiptNumber and the other number
		// getters return them as text, while getReceiptNumberResetInterval parses its value with
		// Integer.parseInt.
		checkAndSetDefaultValue(prefs, "nextReceiptNumber", "0");
		checkAndSetDefaultValue(prefs, "receiptNumberResetInterval", "3");
		checkAndSetDefaultValue(prefs, "shopName", EkasaUtils.getString(ctx, R.string.Our_company));
		checkAndSetDefaultValue(prefs, "receiptFooter", EkasaUtils.getString(ctx, R.string.Thanks_for_your_visit));
		checkAndSetDefaultValue(prefs, "mailReceipts", false);
		checkAndSetDefaultValue(prefs, "qr", false);
		checkAndSetDefaultValue(prefs, "qrString", "");
		checkAndSetDefaultValue(prefs, "nextNoregReceiptNumber", "1");
		checkAndSetDefaultValue(prefs, "textNonVatPayer", EkasaUtils.getString(ctx, R.string.Not_VAT_payer));

		if (!prefs.contains("isInnerPrinter"))  // For compatibility
		{
			boolean a;
			// Runs only for settings that lack isInnerPrinter. Devices in the first list get true.
			// SUNMI, SUNMI_V1, SUNMI_T1 and ZKC_5501 get true only when no bluetoothPrinter value
			// is stored. All others, including GENERIC, D1, AX_Axxxx and the iMachine A1, A50 and
			// A15 ids, get false. The plugin-license step further down can still force the value
			// to true.
			int h = hardware;
			if (h == HARDWARE_JALTEVEX_ANYPOS100 || h == HARDWARE_JALTEVEX_IDT800 || h == HARDWARE_P2000 || h == HARDWARE_ZKC_OLDMODELS || h == HARDWARE_IMACHINE_A5
				|| h == HARDWARE_TC || h == HARDWARE_ZONERICH || h == HARDWARE_ACLAS || h == HARDWARE_TIANYU|| h == HARDWARE_TELPO
				|| h == HARDWARE_SENRAISE || h == HARDWARE_Z108 || h == HARDWARE_PAX)
			{
				a = true;
			}
			else if (h == HARDWARE_SUNMI || h == HARDWARE_SUNMI_V1 || h == HARDWARE_SUNMI_T1 || h == HARDWARE_ZKC_5501)
			{
				// Pokud uz je vybrana externi tiskarna, ponechat ten stav
				a = getBtPrinter(ctx).isEmpty();
			}
			else
			{
				a = false;
			}
			prefs.edit().putBoolean("isInnerPrinter", a).apply();

			// In this branch receiptsPrinter defaults to "1". Because the key then exists, the "6"
			// default just below applies only to settings that already had isInnerPrinter but no
			// receiptsPrinter.
			checkAndSetDefaultValue(prefs, "receiptsPrinter", "1");
		}

		checkAndSetDefaultValue(prefs, "receiptsPrinter", "6");
		checkAndSetDefaultValue(prefs, "chduPrinterBaudRate", "38400");
		checkAndSetDefaultValue(prefs, "isPrintManager", false);

		// Example: when hardware is HARDWARE_JALTEVEX_IDT800 (1) this yields "42"; when it is
		// HARDWARE_D1 (101) the index is out of range and the generic "32" is used.
		String lineLengthDef = getStringByHardware("32", "42", "48", "32", "48", "32", "32", "32", "32", "32", "32", "48", "32", "32",  "32", "32", "32", "32", "32");
		checkAndSetDefaultValue(prefs, "lineLength", lineLengthDef);

		// Uses the same index scheme as lineLength. Only position 1, HARDWARE_JALTEVEX_IDT800,
		// defaults to the narrow font; ids outside the array get the generic false.
		boolean narrowFontDef = getBooleanByHardware(false, true, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
		checkAndSetDefaultValue(prefs, "narrowFont", narrowFontDef);
		boolean removeDiacriticsDef = getBooleanByHardware(true, false, false, true, true, true, true, false, true, true, false, false, false, false, false, false, false, false, false);
		checkAndSetDefaultValue(prefs, "removeDiacritics", removeDiacriticsDef);
		// cutPaper defaults to true at positions 2, 4 and 11, which are
		// HARDWARE_JALTEVEX_ANYPOS100, HARDWARE_SUNMI_T1 and HARDWARE_IMACHINE_A15. All other ids,
		// including those above 100, get false.
		boolean cutPaperDef = getBooleanByHardware(false, false, true, false, true, false, false, false, false, false, false, true, false, false, false, false, false, false, false);
		checkAndSetDefaultValue(prefs, "cutPaper", cutPaperDef);
		// Normal and narrow line heights use identical tables. Examples: HARDWARE_TIANYU (14) and
		// HARDWARE_TELPO (15) get "10"; HARDWARE_ACLAS (13) and HARDWARE_ZKC_OLDMODELS (7) get
		// "0"; GENERIC and the ids above 100 get "32".
		String lineHeightNormalDef = getStringByHardware("32", "32", "32", "32", "32", "32", "32", "0", "0", "0", "32", "32", "32", "0", "10","10", "32", "32", "32");
		checkAndSetDefaultValue(prefs, "lineHeightNormal", lineHeightNormalDef);
		String lineHeightNarrowDef = getStringByHardware("32", "32", "32", "32", "32", "32", "32", "0", "0", "0", "32", "32", "32", "0", "10","10", "32", "32", "32");
		checkAndSetDefaultValue(prefs, "lineHeightNarrow", lineHeightNarrowDef);
		checkAndSetDefaultValue(prefs, "pdfFontSize", "8");
		checkAndSetDefaultValue(prefs, "ticketText", DEFAULT_TEXT_TICKET);
		// The replacements happen before checkAndSetDefaultValue, so the stored default carries
		// localized names. Because the field is reassigned, the strings from the first init call
		// in a process are the ones later calls see.
		DEFAULT_TABLES_MAP = DEFAULT_TABLES_MAP.replace("TABLE", ctx.getString(R.string.Table));
		DEFAULT_TABLES_MAP = DEFAULT_TABLES_MAP.replace("BACKGROUND", ctx.getString(R.string.Background));
		checkAndSetDefaultValue(prefs, "tablesMap", DEFAULT_TABLES_MAP);

		checkAndSetDefaultValue(prefs, "cashmaticHost", "192.168.0.99:50301");
		checkAndSetDefaultValue(prefs, "cashmaticUser", "cashmatic");
		checkAndSetDefaultValue(prefs, "cashmaticPassword", "<CASHMATIC_PASSWORD>");

		checkAndSetDefaultValue(prefs, "saveReports", false);
		checkAndSetDefaultValue(prefs, "saveReceipts", false);

		// Takes the name of the first account of type "com.google", but only when no gmailAccount
		// is stored. If the device has no such account the key stays absent, so the lookup repeats
		// on every init until an account appears or a value is set.
		if (!prefs.contains("gmailAccount"))
		{
			final AccountManager manager = AccountManager.get(ctx);
			final Account[] accounts = manager.getAccountsByType("com.google");
			if (accounts.length > 0)
			{
				String emailAddress = accounts[0].name;
				prefs.edit().putString("gmailAccount", emailAddress).apply();
			}
		}

		checkAndSetDefaultValue(prefs, "gmailReportsSave", false);
		checkAndSetDefaultValue(prefs, "gmailReceiptsSave", false);
		checkAndSetDefaultValue(prefs, "gmailReportsTo", "");
		checkAndSetDefaultValue(prefs, "gmailReceiptsTo", "");

		// Tax defaults by state, with isTaxable true only for HU. SK gets vats "23 19 5 0",
		// default 23 and takeaway 19. CZ gets "21 15 10 0", 21 and 21. HU gets "27 18 5 0", 27 and
		// 27. Any other state, such as DE or EU, gets "19 10 0", 19 and 10. getVatsAsString
		// ignores the stored vats for SK.
		checkAndSetDefaultValue(prefs, "isTaxable", STATE == STATE_HU);
		String vatsDef = STATE == STATE_SK ? "23 19 5 0" :
				STATE == STATE_CZ ? "21 15 10 0" :
						STATE == STATE_HU ? "27 18 5 0" :
								"19 10 0";
		checkAndSetDefaultValue(prefs, "vats", vatsDef);
		String defaultTaxDef = STATE == STATE_SK ? "23" :
				STATE == STATE_CZ ? "21" :
						STATE == STATE_HU ? "27" :
								"19";
		checkAndSetDefaultValue(prefs, "defaultTax", defaultTaxDef);
		String takeawayTaxDef = STATE == STATE_SK ? "19" :
				STATE == STATE_CZ ? "21" :
						STATE == STATE_HU ? "27" :
								"10";
		checkAndSetDefaultValue(prefs, "takeawayTax", takeawayTaxDef);

		// The reference date is parsed in the device's default time zone, so the stored
		// millisecond value differs between zones; if parsing fails the value stays 0. As a long
		// it is stored with putLong and must be read back with getLong.
		long vatKoefChangeDate = 0;
		try
		{
			SimpleDateFormat sdf = new SimpleDateFormat("d.M.yyyy", Locale.getDefault());
			vatKoefChangeDate = sdf.parse("1.10.2019").getTime();
		}
		catch (Exception ignore){}
		checkAndSetDefaultValue(prefs, "vatKoefChangeDate", vatKoefChangeDate);

		checkAndSetDefaultValue(prefs, "zeroEnabled", true);
		checkAndSetDefaultValue(prefs, "zeroItemEnabled", true);
		checkAndSetDefaultValue(prefs, "mergeItems", true);
		checkAndSetDefaultValue(prefs, "maxReceiptItems", "0");
		checkAndSetDefaultValue(prefs, "isNameEditable", true);
		checkAndSetDefaultValue(prefs, "isPriceEditable", true);
		checkAndSetDefaultValue(prefs, "isAmountEditable", true);
		checkAndSetDefaultValue(prefs, "vatEditable", true);
		checkAndSetDefaultValue(prefs, "showLineSum", false);
		checkAndSetDefaultValue(prefs, "noregEnabled", true);
		checkAndSetDefaultValue(prefs, "dicEnabled", true);
		checkAndSetDefaultValue(prefs, "timeEnabled", true);
		checkAndSetDefaultValue(prefs, "numberEnabled", true);

		// regByCard holds an int as a string. "-1" is also the value getRegByCard falls back to.
		checkAndSetDefaultValue(prefs, "regByCard", "-1");

		checkAndSetDefaultValue(prefs, "warelistType", "1");
		checkAndSetDefaultValue(prefs, "wareCategoriesSortOrder", "0");
		checkAndSetDefaultValue(prefs, "wareItemsSortOrder", "0");
		// The column count from GuiHelper is stored as a string because getWareNumColumns parses a
		// string. getWareNumColumns' own fallback "5" is used only when this key is absent.
		checkAndSetDefaultValue(prefs, "wareNumColumns", String.valueOf(GuiHelper.getDefaulNumColumns(ctx)));
		checkAndSetDefaultValue(prefs, "wareNumRows", "0");
		checkAndSetDefaultValue(prefs, "buttonsTextSize", "14");
		checkAndSetDefaultValue(prefs, "cardTerminalType", "0");
		// Second-currency defaults: SK gets "CZK" and every other state "EUR". The rate defaults
		// to "380" for HU, "25.5" for CZ and "0.04" otherwise. isAdditionalCurrency and
		// getExchangeRate ignore both values for SK.
		checkAndSetDefaultValue(prefs, "additionalCurrency", IS_SK ? "CZK" : "EUR");
		checkAndSetDefaultValue(prefs, "exchangeRate", IS_HU ? "380" : (IS_CZ ? "25.5" : "0.04"));
		checkAndSetDefaultValue(prefs, "additionalCurrencyRounding", "1");
		checkAndSetDefaultValue(prefs, "timeout", "5");

		// Both PINs default to empty text, and the PIN check further down reads them. On a fresh
		// install both are still empty there, so every PIN type defaults to "0".
		checkAndSetDefaultValue(prefs, "pin", "");
		checkAndSetDefaultValue(prefs, "pinOperator", "");
		checkAndSetDefaultValue(prefs, "licenseAutoCheck", true);
		checkAndSetDefaultValue(prefs, "keyboardHidden", true);
		checkAndSetDefaultValue(prefs, "apiUrl", "http://192.168.1.1:8080/ekasa/v1");
		checkAndSetDefaultValue(prefs, "apiUrlPlu", "http://192.168.1.1:8080/terminal/export/receipts");
		checkAndSetDefaultValue(prefs, "apiDataFormat", "xml");
		// The terminal id is Utils.rnd(999) plus one, written once as a decimal string in the
		// default locale. Later inits keep the stored value.
		checkAndSetDefaultValue(prefs, "terminalId", String.format(Locale.getDefault(), "%d", Utils.rnd(999) + 1));
		checkAndSetDefaultValue(prefs, "urlWaresPosexpert", "http://192.168.1.1:5002/api/StockItems");
		checkAndSetDefaultValue(prefs, "nexoUrl", "http://localhost:7500");

		checkAndSetDefaultValue(prefs, "isPrintLastAsIcon", false);
		checkAndSetDefaultValue(prefs, "isCodeReaderSuffixCr", true);
		checkAndSetDefaultValue(prefs, "openReceiptDefaultName", ctx.getString(R.string.Account_num_));
		checkAndSetDefaultValue(prefs, "storeId", "01");


		checkAndSetDefaultValue(prefs, "isCalcUserButtonVisible", true);
		checkAndSetDefaultValue(prefs, "calcUserButton0", "0");
		checkAndSetDefaultValue(prefs, "calcUserButton1", "0");
		checkAndSetDefaultValue(prefs, "calcUserButton2", "0");
		checkAndSetDefaultValue(prefs, "calcUserButton3", "0");
		checkAndSetDefaultValue(prefs, "calcUserButton4", "0");
		checkAndSetDefaultValue(prefs, "calcUserButton5", "0");
		checkAndSetDefaultValue(prefs, "calcUserButton6", "0");
		checkAndSetDefaultValue(prefs, "calcUserButton7", "0");
		checkAndSetDefaultValue(prefs, "calcUserButton8", "0");
		checkAndSetDefaultValue(prefs, "calcUserButton9", "0");
		checkAndSetDefaultValue(prefs, "calcUserButton10", "0");
		checkAndSetDefaultValue(prefs, "calcUserButton11", "0");
		checkAndSetDefaultValue(prefs, "calcUserButton12", "0");
		checkAndSetDefaultValue(prefs, "calcUserButton13", "0");
		checkAndSetDefaultValue(prefs, "calcUserButton14", "0");
		checkAndSetDefaultValue(prefs, "isSellers", false);
		checkAndSetDefaultValue(prefs, "ordersPrinter", "0");
		checkAndSetDefaultValue(prefs, "ordersPrinter2", "0");
		checkAndSetDefaultValue(prefs, "ordersCopyPrinter", "0");
		checkAndSetDefaultValue(prefs, "ordersCopyPrinter2", "0");
		checkAndSetDefaultValue(prefs, "labelsPrinter", "0");
		checkAndSetDefaultValue(prefs, "labelsPrinter2", "0");
		checkAndSetDefaultValue(prefs, "ordersLineLength", "21");
		checkAndSetDefaultValue(prefs, "isOrdersLargeFont", true);
		checkAndSetDefaultValue(prefs, "isOrdersNarrowFont", true);
		checkAndSetDefaultValue(prefs, "ordersFooter", "\n\n\n\n");


		checkAndSetDefaultValue(prefs, "issuesPrinter", "1");
		checkAndSetDefaultValue(prefs, "issuesLineLength", "32");
		checkAndSetDefaultValue(prefs, "isIssuesNarrowFont", false);


		checkAndSetDefaultValue(prefs, "labelTemplate", LABEL_TEMPLATE);


		// Cash rounding mode by state: HU "3", SK "1", CZ "2", others "0". getCashRounding parses
		// it as an int.
		String cashRoundingDef = STATE == STATE_HU ? "3" : (STATE == STATE_SK ? "1" : STATE == STATE_CZ ? "2" : "0");
		checkAndSetDefaultValue(prefs, "cashRounding", cashRoundingDef);


		// Check PINs
		if (getPinAdministrator(ctx).isEmpty())
		{
			pinTypeForSettingsDef = "0";
			pinTypeForChduDef = pinTypeForSettingsDef;
		}
		if (getPinOperator(ctx).isEmpty())
		{
			pinTypeForStornoDef = "0";
		}

		// Settings, CHDU, ware editing, calculator buttons, tables and receipt deletion share
		// pinTypeForSettingsDef, which is "1", or "0" without an administrator PIN. Report viewing
		// and storno share pinTypeForStornoDef, which is "2", or "0" without an operator PIN.
		// Copies, menu and app start at "0". Each key is written only when absent, so setting a
		// PIN later does not change the stored types.
		checkAndSetDefaultValue(prefs, "pinTypeForSettings", pinTypeForSettingsDef);
		checkAndSetDefaultValue(prefs, "pinTypeForChdu", pinTypeForChduDef);
		checkAndSetDefaultValue(prefs, "pinTypeForEditWares", pinTypeForSettingsDef);

		checkAndSetDefaultValue(prefs, "pinTypeForEditCalcButtons", pinTypeForSettingsDef);
		checkAndSetDefaultValue(prefs, "pinTypeForEditTables", pinTypeForSettingsDef);
		checkAndSetDefaultValue(prefs, "pinTypeForDeleteReceipt", pinTypeForSettingsDef);


		checkAndSetDefaultValue(prefs, "pinTypeForViewReports", pinTypeForStornoDef);
		checkAndSetDefaultValue(prefs, "pinTypeForStornoReceipt", pinTypeForStornoDef);
		checkAndSetDefaultValue(prefs, "pinTypeForPrintCopy", "0");

		checkAndSetDefaultValue(prefs, "pinTypeForMenu", pinTypeForMenuDef);
		checkAndSetDefaultValue(prefs, "pinTypeForApp", pinTypeForAppDef);

		checkAndSetDefaultValue(prefs, "isCustomerDisplayEnabled", true);

		checkAndSetDefaultValue(prefs, "backofficeUrl", "https://backoffice.example/stats/server/postreceipt.php");

		String qrDef = "Platba dokladu $ID.";
		checkAndSetDefaultValue(prefs, "qrText", qrDef);

		// Reset diacritics
		prefs.edit().putBoolean("removeDiacritics", false).apply();
		// Synchronize CHDU ID
		if (hardware == HARDWARE_TC)
		{
			// Written only on HARDWARE_TC and only when chduDeviceId is absent.
			checkAndSetDefaultValue(prefs, "chduDeviceId", "EboxSerial");
		}
		// Reset prefs for Android printer
		if (hardware == HARDWARE_IMACHINE_A5 || hardware == HARDWARE_TC)
		{
			// This write happens on every init, unlike the defaults. On HARDWARE_IMACHINE_A5 and
			// HARDWARE_TC, isQrAsBitmap is therefore false after each start.
			prefs.edit().putBoolean("isQrAsBitmap", false).apply();
		}

		// License flag for the printer plugin
		boolean printerPlugin = (DataHelper.getLicenseLevel(ctx) & 0x4000) > 0;
		// On any detected device other than GENERIC and AX_Axxxx, a license level without the
		// plugin flag forces isInnerPrinter to true on every init. This overrides both the
		// compatibility value and any user choice. When the flag is present, the stored value is
		// left alone.
		if (hardware != HARDWARE_GENERIC && hardware != HARDWARE_AX_Axxxx && !printerPlugin)
		{
			prefs.edit().putBoolean("isInnerPrinter", true).apply();
		}

		if (hardware == HARDWARE_IMACHINE_A15)
		{
			// Every init clears usbPrinter on HARDWARE_IMACHINE_A15, so a USB printer chosen there
			// does not survive a restart.
			prefs.edit().putString("usbPrinter", "").apply();
		}
		// The built-in printer's SDK must be initialised before DeviceTianyu prints
		if (hardware == HARDWARE_TIANYU)
		{
			DeviceTianyu.getInstance().init(ctx.getApplicationContext());
		}

		// Enforces a floor of 5 on the stored timeout: "3" becomes "5", "abc" becomes "5" and "10"
		// is kept. getTimeout applies its own, lower floor when reading.
		String timeout = PreferenceManager.getDefaultSharedPreferences(ctx).getString("timeout", "5");
		try
		{
			int iTimeout = Integer.parseInt(timeout);
			if (iTimeout < 5)
			{
				prefs.edit().putString("timeout", "5").apply();
			}
		}
		catch (NumberFormatException e)
		{
			prefs.edit().putString("timeout", "5").apply();
		}

		// Defaults for per-receipt toggles and values that the setter pairs further down change at
		// run time. reportType is passed as an Integer, so it is stored with putInt, matching the
		// getInt in getReportType.
		checkAndSetDefaultValue(prefs, "comment", "");
		checkAndSetDefaultValue(prefs, "isWareVisible", true);
		checkAndSetDefaultValue(prefs, "isEur", false);
		checkAndSetDefaultValue(prefs, "isNoReg", false);
		checkAndSetDefaultValue(prefs, "isPrint", true);
		checkAndSetDefaultValue(prefs, "discount", "10");
		checkAndSetDefaultValue(prefs, "reportType", 0);

		// Initialize database with warelist
		if (!prefs.getBoolean("initialized", false))
		{
			prefs.edit().putBoolean("initialized", true).apply();
			List<Item> items = new ArrayList<>();
			double koef = 25.0;
			double vat = 19.0;
			// koef divides the base prices and vat is the rate given to every item. SK uses 25 and
			// 23, CZ 1 and 21, HU 0.05 and 27; other states keep the initial 25 and 19.
			switch (STATE)
			{
				case STATE_SK:
					koef = 25.0;
					vat = 23.0;
					break;
				case STATE_CZ:
					koef = 1.0;
					vat = 21.0;
					break;
				case STATE_HU:
					koef = 0.05f;
					vat = 27.0;
					break;
			}
			items.add(new Item(2, 0, 1, ctx.getString(R.string.Drinks), 0.0, 0.0, BLUE));
			items.add(new Item(2, 1, 2, ctx.getString(R.string.Alcoholic), 0.0, 0.0, PURPLE));
			// Example for SK: 17.0 / 25 = 0.68, rounded to two decimals by DataHelper.round. For
			// CZ the price stays 17.0.
			items.add(new Item(1, 0, 0, ctx.getString(R.string.Ice_small), DataHelper.round(17.0 / koef, 2), vat, RED));
			items.add(new Item(1, 0, 0, ctx.getString(R.string.Ice_big), DataHelper.round(22.0 / koef, 2), vat, RED));
			items.add(new Item(1, 0, 0, ctx.getString(R.string.Ice_maxi), DataHelper.round(35.0 / koef, 2), vat, RED));
			items.add(new Item(1, 0, 0, ctx.getString(R.string.Ice_baby), DataHelper.round(9.0 / koef, 2), vat, RED));
			items.add(new Item(1, 0, 0, ctx.getString(R.string.Ice_giant), DataHelper.round(49.0 / koef, 2), vat, RED));
			items.add(new Item(1, 0, 0, ctx.getString(R.string.Ice_crushed), DataHelper.round(29.0 / koef, 2), vat, RED));
			items.add(new Item(1, 0, 0, ctx.getString(R.string.Thermobox), DataHelper.round(5.0 / koef, 2), vat, AMBER));
			items.add(new Item(1, 0, 0, ctx.getString(R.string.Waffle), DataHelper.round(5.0 / koef, 2), vat, AMBER));
			items.add(new Item(1, 0, 0, ctx.getString(R.string.Cone), DataHelper.round(1.0 / koef, 2), vat, AMBER));
			items.add(new Item(1, 0, 0, ctx.getString(R.string.Stick), DataHelper.round(1.0 / koef, 2), vat, AMBER));
			items.add(new Item(1, 0, 0, ctx.getString(R.string.Spoon), DataHelper.round(1.0 / koef, 2), vat, AMBER));
			// These prices are not rounded, unlike the group above. For SK, 48.0 / 25 gives 1.92
			// and 38.0 / 25 gives 1.52; for CZ they stay 48.0 and 38.0.
			items.add(new Item(1, 1, 0, ctx.getString(R.string.Ice_coffee), 48.0 / koef, vat, LIGHT_GREEN));
			items.add(new Item(1, 1, 0, ctx.getString(R.string.Ice_tea), 38.0 / koef, vat, LIGHT_GREEN));
			items.add(new Item(1, 1, 0, ctx.getString(R.string.Juice), 38.0 / koef, vat, LIGHT_GREEN));
			items.add(new Item(1, 1, 0, ctx.getString(R.string.Tap_watter), 5.0 / koef, vat, LIGHT_BLUE));
			items.add(new Item(1, 2, 0, ctx.getString(R.string.Beer_10), 15.0 / koef, vat, BROWN));
			items.add(new Item(1, 2, 0, ctx.getString(R.string.Beer_12), 16.0 / koef, vat, BROWN));
			items.add(new Item(1, 2, 0, ctx.getString(R.string.Rum), 99.0 / koef, vat, ORANGE));
			// All 20 entries go to insertListItems in one call, in the order they were added.
			new EetDb().insertListItems(ctx, items);
		}

	}

	/**
	 * Writes value only when key is absent, so this method never replaces an existing setting. The
	 * runtime type of value picks the setter: Integer uses putInt, String putString, Boolean
	 * putBoolean and Long putLong. Any other type, such as a Double, is dropped without a write.
	 * apply updates the in-memory store at once and writes to disk in the background, so a
	 * contains check later in the same init already sees the key.
	 */
	private static void checkAndSetDefaultValue(SharedPreferences prefs, String key, Object value)
	{
		if (!prefs.contains(key))
		{
			if (value instanceof Integer)
			{
				prefs.edit().putInt(key, (Integer)value).apply();
			}
			else if (value instanceof String)
			{
				prefs.edit().putString(key, (String)value).apply();
			}
			else if (value instanceof Boolean)
			{
				prefs.edit().putBoolean(key, (Boolean)value).apply();
			}
			else if (value instanceof Long)
			{
				prefs.edit().putLong(key, (Long)value).apply();
			}
		}
	}

	/**
	 * Builds an array from the arguments and returns the entry at position hardware. For ids
	 * outside 0 to 18, such as HARDWARE_NOT_DETECTED or HARDWARE_D1, the index throws
	 * ArrayIndexOutOfBoundsException, and the catch turns that into the generic value. Every call
	 * therefore has to pass all 19 arguments.
	 */
	private static String getStringByHardware(String generic, String idt800, String anyPos100, String sunmiV1, String sunmiT1, String sunmi, String p2000, String zonerich, String zkc, String zkcH, String iMachine, String iMachineA15, String touchT1, String aclas, String tyanyu, String telpo, String senraise, String z108, String pax)
	{
		try
		{
			return new String[]{generic, idt800, anyPos100, sunmiV1, sunmiT1, sunmi, p2000, zkc, zkcH, zonerich, iMachine, iMachineA15, touchT1, aclas, tyanyu, telpo, senraise, z108, pax}[hardware];
		}
		catch (Exception e)
		{
			return generic;
		}
	}

	/**
	 * Boolean counterpart of getStringByHardware. It uses the same array positions and the same
	 * fallback to generic for ids outside 0 to 18.
	 */
	private static boolean getBooleanByHardware(boolean generic, boolean idt800, boolean anyPos100, boolean sunmiV1, boolean sunmiT1, boolean sunmi, boolean p2000, boolean zonerich, boolean zkc, boolean zkcH, boolean iMachine, boolean iMachineA15, boolean touchT1, boolean aclas, boolean tyanyu, boolean telpo, boolean senraise, boolean z108, boolean pax)
	{
		try
		{
			return new boolean[]{generic, idt800, anyPos100, sunmiV1, sunmiT1, sunmi, p2000, zkc, zkcH, zonerich, iMachine, iMachineA15, touchT1, aclas, tyanyu, telpo, senraise, z108, pax}[hardware];
		}
		catch (Exception e)
		{
			return generic;
		}
	}

	/**
	 * Tries the checks in order and keeps the first match, so a device that fits two branches gets
	 * the earlier id. The checks compare Build.MODEL or Build.ID, test a Build.BRAND prefix, or
	 * read system properties through Utils.getAndroidOsSystemProperty. It always assigns the field
	 * and ends with HARDWARE_GENERIC when nothing matches, so once it has run, hardware is never
	 * HARDWARE_NOT_DETECTED.
	 */
	private static void detectHardware()
	{
		if ("AX A10".equals(Build.MODEL) || "AX A7".equals(Build.MODEL) || "AX M2".equals(Build.MODEL))
		{
			hardware = HARDWARE_ZONERICH;
		}
		else if ("AX V1s".equals(Build.MODEL) || "AX-V1s".equals(Build.MODEL))
		{
			hardware = HARDWARE_SUNMI_V1;
		}
		else if ("AX T2".equals(Build.MODEL) || "AX T2mini".equals(Build.MODEL) || "AX-T2".equals(Build.MODEL) || "AX-T2mini".equals(Build.MODEL) || "AX-D2mini".equals(Build.MODEL))
		{
			hardware = HARDWARE_SUNMI_T1;
		}
		else if (Build.BRAND.startsWith("SUNMI") && "AX-P2".equals(Build.MODEL))
		{
			hardware = HARDWARE_SUNMI;
		}
		else if ("AX A5".equals(Utils.getAndroidOsSystemProperty("ro.product.custom_model")) || "A50".equals(Build.MODEL) || "AX-A50".equals(Build.MODEL))
		{
			hardware = HARDWARE_IMACHINE_A5;
		}
		else if ("K9".equals(Build.MODEL))
		{
			hardware = HARDWARE_IMACHINE_A15;
		}
		else if ("AX A15".equals(Build.MODEL))
		{
			hardware = HARDWARE_IMACHINE_A15;
		}
		else if ("T1".equals(Build.MODEL) || "AX A6".equals(Build.MODEL) || "AX A60".equals(Build.MODEL))
		{
			hardware = HARDWARE_TC;
		}
		else if ("NHG47K".equals(Build.ID) || "rk3568".equals(Build.MODEL))
		{
			hardware = HARDWARE_D1;
		}
		else if ("AX-P30".equals(Utils.getAndroidOsSystemProperty("persist.sys.customer_model")))
		{
			hardware = HARDWARE_TIANYU;
		}
		else if ("AX-A61".equals(Utils.getAndroidOsSystemProperty("ro.product.custom_model")) || "AX-A61".equals(Build.MODEL) || "AX-A61C".equals(Utils.getAndroidOsSystemProperty("ro.product.custom_model")) || "AX-A61C".equals(Build.MODEL) || "AX-A80".equals(Utils.getAndroidOsSystemProperty("ro.product.custom_model")) || "AX-M1".equals(Build.MODEL) || "M1K".equals(Build.MODEL))
		{
			hardware = HARDWARE_TELPO;
		}
		else if ("H10".equals(Build.MODEL))
		{
			hardware = HARDWARE_SENRAISE;
		}
		else if ("AX-A1010".equals(Build.MODEL))
		{
			hardware = HARDWARE_AX_Axxxx;
		}
		else if ("AX-A1330".equals(Build.MODEL) || "AX-A1400".equals(Build.MODEL) || "AX-A1560".equals(Build.MODEL) || "AX-A1561".equals(Build.MODEL) || "AX-A1850".equals(Build.MODEL) || "AX-A2150".equals(Build.MODEL) || "AX-P10".equals(Utils.getAndroidOsSystemProperty("persist.sys.customer_model")))
		{
			hardware = HARDWARE_AX_Axxxx;
		}
		else if ("AX-A81".equals(Utils.getAndroidOsSystemProperty("ro.product.custom_model")) || "AX-A55".equals(Build.MODEL))
		{
			hardware = HARDWARE_Z108;
		}
		else if ("AX-PAXA920Pro".equals(Utils.getAndroidOsSystemProperty("persist.system.customer.model")))
		{
			hardware = HARDWARE_PAX;
		}
		else
		{
			hardware = HARDWARE_GENERIC;
		}
	}

	/**
	 * If init has not run, this detects the device at most once per process. After that it returns
	 * the stored id without checking the device again.
	 */
	public static int getHardware()
	{
		if (hardware == HARDWARE_NOT_DETECTED)
		{
			detectHardware();
		}
		return hardware;
	}

	static String getShopId(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("shopId", "");
	}

	static String getShopName(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("shopName", "");
	}

	public static String getLogo(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("receiptLogo", "");
	}

	static boolean isQr(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("qr", false);
	}

	public static String getQrVersion(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("qrVersion", "");
	}

	public static String getQrString(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("qrString", "");
	}


	public static String getIban(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("iban", "");
	}

	public static String getQrText(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("qrText", "");
	}

	public static boolean isQrConfirmationRequired(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("qrConfirmationRequired", false);
	}

	static String getReceiptFooter(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("receiptFooter", "");
	}

	/**
	 * Returns the label init wrote once from the model or the hardware table, or "" before init.
	 */
	static String getDeviceId(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("deviceId", "");
	}

	static String getCertData(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("certData", "");
	}

	static String getCertPassword(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("certPassword", "");
	}

	static boolean isSimplifiedMode(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("simplifiedMode", false);
	}

	/**
	 * init defaults this to true only for STATE_HU; the existence of the key also decides how init
	 * handles a stored state of 0.
	 */
	static boolean isTaxable(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isTaxable", false);
	}

	/**
	 * For SK the stored "vats" value is ignored, and one of two fixed lists is chosen by
	 * EkasaUtils.isYear2025Plus. Every other state reads the stored string, or "" when the key is
	 * absent.
	 */
	private static String getVatsAsString(Context ctx)
	{
		return STATE == STATE_SK ? (EkasaUtils.isYear2025Plus() ? "23 19 5 0" : "20 10 0") : PreferenceManager.getDefaultSharedPreferences(ctx).getString("vats", "");
	}

	/**
	 * Returns 0 first, then each positive rate in list order, then the same positive rates again
	 * plus 100. For example, "23 19 5 0" gives 0, 23, 19, 5, 123, 119, 105, with the 0 in the text
	 * skipped and negatives dropped. Any parse error replaces the list with 0, 21, 15, 10, which
	 * becomes 0, 21, 15, 10, 121, 115, 110. Empty text and two spaces in a row both produce an
	 * empty entry that fails to parse.
	 */
	static double[] getVats(Context ctx)
	{
		List<Double> results = new ArrayList<>();
		try
		{
			String s = getVatsAsString(ctx);
			String[] vats_ = s.split(" ");
			double vat;
			results.add(0.0);
			for (String aVats_ : vats_)
			{
				vat = Double.parseDouble(aVats_);
				if (vat > 0.0)
				{
					results.add(vat);
				}
			}
		}
		catch (Exception e)
		{
			results.clear();
			results.add(0.0);
			results.add(21.0);
			results.add(15.0);
			results.add(10.0);
		}
		// count is taken before appending, so the loop covers only the original positive rates and
		// not the entries it adds.
		int count = results.size();
		// Add KPA
		for (int i = 1; i < count; i++)
		{
			results.add(results.get(i) + 100);
		}
		double[] result2 = new double[results.size()];
		for (int i = 0; i < result2.length; i++)
		{
			result2[i] = results.get(i);
		}
		return result2;
	}

	/**
	 * Strips one trailing "%", so "23%" and "23" both give 23.0. Empty or unparsable text gives 0.
	 */
	static double getDefaultVat(Context ctx)
	{
		double defaultTax = 0;
		String sdefaultTax = PreferenceManager.getDefaultSharedPreferences(ctx).getString("defaultTax", "");
		// For compatibility - remove char "%"
		if (sdefaultTax.endsWith("%"))
		{
			sdefaultTax = sdefaultTax.substring(0, sdefaultTax.length() - 1);
		}
		try
		{
			defaultTax = Double.parseDouble(sdefaultTax);
		}
		catch (Exception ignore){}
		return defaultTax;
	}

	/**
	 * Unparsable text gives 0, and an absent key parses the fallback "0".
	 */
	static double getTakeawayTax(Context ctx)
	{
		double tax = 0;
		try
		{
			String sTax = PreferenceManager.getDefaultSharedPreferences(ctx).getString("takeawayTax", "0");
			tax = Double.parseDouble(sTax);
		}
		catch (Exception ignore){}
		return tax;
	}

	public static String getTextNonVatPayer(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("textNonVatPayer", "");
	}

	public static boolean isSpecialTaxMode(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("specialTaxMode", false);
	}

	public static boolean isCodeSupported(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isCodeSupported", false);
	}

	public static boolean isCodeVisible(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isCodeVisible", false);
	}

	public static boolean isCodeReaderSuffixCr(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isCodeReaderSuffixCr", false);
	}

	public static boolean isStockSupported(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isStockSupported", false);
	}

	/**
	 * The printer selectors hold int ids stored as strings. Integer.parseInt throws
	 * NumberFormatException when the stored text is not a plain integer; the fallback "0" applies
	 * only when the key is absent.
	 */
	public static int getOrdersPrinter(Context ctx)
	{
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("ordersPrinter", "0"));
	}

	public static int getOrdersPrinter2(Context ctx)
	{
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("ordersPrinter2", "0"));
	}

	public static int getOrdersCopyPrinter(Context ctx)
	{
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("ordersCopyPrinter", "0"));
	}

	public static int getOrdersCopyPrinter2(Context ctx)
	{
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("ordersCopyPrinter2", "0"));
	}

	public static int getOrdersLineLength(Context ctx)
	{
		// The fallback "0" applies only when the key is absent; init stores "21".
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("ordersLineLength", "0"));
	}

	static boolean isOrdersLargeFont(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isOrdersLargeFont",false);
	}

	static boolean isOrdersNarrowFont(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isOrdersNarrowFont",false);
	}

	public static String getOrdersFooter(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("ordersFooter", "");
	}

	public static int getIssuesPrinter(Context ctx)
	{
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("issuesPrinter", "0"));
	}

	public static int getIssuesLineLength(Context ctx)
	{
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("issuesLineLength", "32"));
	}

	static boolean isIssuesNarrowFont(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isIssuesNarrowFont",false);
	}


	public static int getLabelsPrinter(Context ctx)
	{
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("labelsPrinter", "0"));
	}

	public static int getLabelsPrinter2(Context ctx)
	{
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("labelsPrinter2", "0"));
	}

	public static String getLabelTemplate(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("labelTemplate", "");
	}

	public static String getCategoriesForLabels(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("categoriesForLabels", "");
	}

	public static String getCategoriesForLabels2(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("categoriesForLabels2", "");
	}


	public static String getCategoriesForOrders(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("categoriesForOrders", "");
	}

	public static String getCategoriesForOrders2(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("categoriesForOrders2", "");
	}

	public static int getWareCategoriesSortOrder(Context ctx)
	{
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("wareCategoriesSortOrder", "0"));
	}

	public static int getWareItemsSortOrder(Context ctx)
	{
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("wareItemsSortOrder", "0"));
	}

	/**
	 * Order numbers are kept as text with "1" as the fallback. The last reset time is a long, 0
	 * when never set. These get and set pairs only store what they are given and do not count by
	 * themselves.
	 */
	public static String getNextOrderNumber(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("nextOrderNumber", "1");
	}

	public static void setNextOrderNumber(Context ctx, String nextOrderNumber)
	{
			PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("nextOrderNumber", nextOrderNumber).apply();
	}

	public static long getLastOrderNumberReset(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getLong("lastOrderNumberReset", 0);
	}

	public static void setLastOrderNumberReset(Context ctx, long iLastOrderNumberReset)
	{
			PreferenceManager.getDefaultSharedPreferences(ctx).edit().putLong("lastOrderNumberReset", iLastOrderNumberReset).apply();
	}

	public static int getWarelistType(Context ctx)
	{
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("warelistType", "0"));
	}

	public static int getWareNumColumns(Context ctx)
	{
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("wareNumColumns", "5"));
	}

	public static int getWareNumRows(Context ctx)
	{
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("wareNumRows", "5"));
	}

	public static boolean isExcludeTax(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("excludeTax", false);
	}


	/**
	 * The fallback is "1", but init stores "0" as the starting value, so an install that has run
	 * init reads "0".
	 */
	public static String getNextReceiptNumber(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("nextReceiptNumber", "1");
	}

	public static String getNextTicketNumber(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("nextTicketNumber", "1");
	}
	public static void setNextTicketNumber(Context ctx, String nextTicketNumber)
	{
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("nextTicketNumber", nextTicketNumber).apply();
	}

	public static long getLastTicketNumberReset(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getLong("lastTicketNumberReset", 0);
	}

	public static void setLastTicketNumberReset(Context ctx, long iLastTicketNumberReset)
	{
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putLong("lastTicketNumberReset", iLastTicketNumberReset).apply();
	}

	public static void setNextReceiptNumber(Context ctx, String nextReceiptNumber)
	{
			PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("nextReceiptNumber", nextReceiptNumber).apply();
	}

	public static int getReceiptNumberResetInterval(Context ctx)
	{
		// The fallback "0" applies only when the key is absent; init stores "3".
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("receiptNumberResetInterval", "0"));
	}

	public static long getLastReceiptNumberReset(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getLong("lastReceiptNumberReset", 0);
	}

	public static void setLastReceiptNumberReset(Context ctx, long iLastReceiptNumberReset)
	{
			PreferenceManager.getDefaultSharedPreferences(ctx).edit().putLong("lastReceiptNumberReset", iLastReceiptNumberReset).apply();
	}

	public static String getNextNoregReceiptNumber(Context ctx)
	{
		// init stores "1" as the starting value, which matches this fallback.
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("nextNoregReceiptNumber", "1");
	}
	public static void setNextNoregReceiptNumber(Context ctx, String nextNoregReceiptNumber)
	{
			PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("nextNoregReceiptNumber", nextNoregReceiptNumber).apply();
	}

	public static String getReceiptNumberFormat(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("receiptNumberFormat", "");
	}

	public static String getNoregReceiptNumberFormat(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("noregReceiptNumberFormat", "");
	}

	public static boolean isOwnNoregNumbering(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isOwnNoregNumbering", false);
	}

	public static String getNextTestReceiptNumber(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("nextTestReceiptNumber", "1");
	}

	public static void setNextTestReceiptNumber(Context ctx, String nextTestReceiptNumber)
	{
			PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("nextTestReceiptNumber", nextTestReceiptNumber).apply();
	}

	public static String getBtPrinter(Context ctx)
	{
		// Printer connection settings are plain strings, and "" is returned when none is stored.
		// init checks whether this value is empty when choosing the isInnerPrinter default.
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("bluetoothPrinter", "");
	}

	public static String getUsbPrinter(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("usbPrinter", "");
	}

	public static String getUsbPrinter2(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("usbPrinter2", "");
	}

	public static String getNetPrinter(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("netPrinter", "");
	}

	public static String getNetPrinter2(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("netPrinter2", "");
	}

	public static boolean isInnerPrinter(Context ctx)
	{
		// The value comes from init's compatibility step or from its forced write on devices
		// without the printer plugin flag.
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isInnerPrinter", false);
	}

	static boolean isPrintManager(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isPrintManager", false);
	}

	public static int getLineLength(Context ctx)
	{
		// TODO: NumberFormatException
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("lineLength", ""));
	}

	static boolean isNarrowFont(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("narrowFont", false);
	}

	static boolean isBoldFont(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isBoldFont", false);
	}

	static boolean isQrAsBitmap(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isQrAsBitmap", false);
	}

	public static int getLineHeightNormal(Context ctx)
	{
		// Returns 32 when the stored text is not a number; an absent key also gives 32 through the
		// "32" fallback.
		int lineHeight = 32;
		try
		{
			lineHeight = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("lineHeightNormal", "32"));
		}
		catch (Exception ignore){}
		return lineHeight;
	}

	public static int getLineHeightNarrow(Context ctx)
	{
		// An absent key gives 24 through the "24" fallback, while unparsable text gives 32 from
		// the initial value.
		int lineHeight = 32;
		try
		{
			lineHeight = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("lineHeightNarrow", "24"));
		}
		catch (Exception ignore){}
		return lineHeight;
	}

	public static boolean isRemoveDiacritics(Context ctx)
	{
		// init writes false to this key on each start.
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("removeDiacritics", false);
	}

	static boolean isOpenCash(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("openCash", false);
	}

	static boolean isCutPaper(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("cutPaper", false);
	}

	static boolean isMailRecipts(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("mailReceipts", false);
	}

	public static boolean isUserStoragePath(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isUserStoragePath", false);
	}

	public static String getStoragePath(Context ctx, boolean checkAccess)
	{
		// Returns the default external storage directory with a trailing slash unless the user
		// flag is set and a path is stored. A path starting with "content:" is treated as a
		// document tree URI and checked through DocumentFile; any other path is checked as a File.
		// With checkAccess true, an unwritable or unresolvable target falls back to the default;
		// with false, the stored path is returned unchecked. The default always ends with a slash,
		// while a stored path is returned exactly as stored.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		String path = prefs.getString("storagePath", "");
		final String sDefPath = Environment.getExternalStorageDirectory() + "/";
		if (!isUserStoragePath(ctx) || path.isEmpty())
		{
			return sDefPath;
		}

		if (path.startsWith("content:"))
		{
			DocumentFile file = DocumentFile.fromTreeUri(ctx, Uri.parse(path));
			if (checkAccess && (file == null || !file.canWrite()))
			{
				return sDefPath;
			}
			else
			{
				return path;
			}
		}
		else
		{
			File dir = new File(path);
			if (checkAccess && !dir.canWrite())
			{
				return sDefPath;
			}
			else
			{
				return path;
			}
		}
	}

	static boolean isSaveReports(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("saveReports", false);
	}

	static boolean isSaveReceipts(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("saveReceipts", false);
	}

	static boolean isSaveReceiptsData(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("saveReceiptsData", false);
	}

	static boolean isSaveReceiptsSentence(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("saveReceiptsSentence", false);
	}

	static boolean isSaveReceiptsXml(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("saveReceiptsXml", false);
	}

	static String getGmailAccount(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("gmailAccount", "");
	}

	static boolean isGmailReportsSave(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("gmailReportsSave", false);
	}

	static boolean isGmailReceiptsSave(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("gmailReceiptsSave", false);
	}

	static String getGmailReportsTo(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("gmailReportsTo", "");
	}

	static String getGmailReceiptsTo(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("gmailReceiptsTo", "");
	}

	static boolean isLicenseAutoCheck(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("licenseAutoCheck", false);
	}

	static String getLicense(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("license", "");
	}

	static boolean isZeroItemEnabled(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("zeroItemEnabled", false);
	}

	static boolean isZeroReceiptEnabled(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("zeroEnabled", false);
	}

	static boolean isZeroPriceEnabled(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("zeroPriceEnabled", false);
	}

	static boolean isConfirm(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("confirm", false);
	}

	static boolean isPaymentCard(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isPaymentCard", false);
	}

	static boolean isPaymentTicket(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isPaymentTicket", false);
	}

	static boolean isPaymentVoucher(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isPaymentVoucher", false);
	}

	static boolean isPaymentPicking(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isPaymentPicking", false);
	}

	static boolean isPaymentTransfer(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isPaymentTransfer", false);
	}

	static boolean isPaymentRoomloan(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isPaymentRoomloan", false);
	}

	static boolean isPaymentOther(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isPaymentOther", false);
	}

	static int getCardTerminalType(Context ctx)
	{
		// Returns one of the CARD_TERMINAL_* ids from its stored string. init stores "0" by
		// default or the id converted from the legacy flags.
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("cardTerminalType", "0"));
	}

	public static String getNexoUrl(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("nexoUrl", "");
	}

	static boolean isNextCardTerminal(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isNextCardTerminal", false);
	}

	static int getRegByCard(Context ctx)
	{
		// init stores "-1", the same value as this fallback.
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("regByCard", "-1"));
	}

	static boolean isReceivedAmount(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("receivedAmount", false);
	}

	static int getCashRounding(Context ctx)
	{
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("cashRounding", "0"));
	}

	static boolean isPrintReceivedAmount(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("printReceivedAmount", false);
	}

	public static boolean isNameEditable(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isNameEditable", false);
	}

	public static boolean isPriceEditable(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isPriceEditable", false);
	}

	public static boolean isAmountEditable(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isAmountEditable", false);
	}

	static boolean isVatEditable(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("vatEditable", false);
	}

	static boolean isVatVisible(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isVatVisible", false);
	}

	static boolean isShowLineSum(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("showLineSum", false);
	}

	public static boolean isMergeItems(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("mergeItems", false);
	}

	public static int getLimitReceiptItems(Context ctx)
	{
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("maxReceiptItems", "0"));
	}

	static boolean isNoregEnabled(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("noregEnabled", false);
	}

	public static boolean isNoRegAsIcon(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isNoregAsIcon", false);
	}

	/**
	 * The stored value comes from init's "1" or "6" default unless changed since.
	 */
	public static int getReceiptsPrinter(Context ctx)
	{
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("receiptsPrinter", "0"));
	}

	public static boolean isPrintLastAsIcon(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isPrintLastAsIcon", false);
	}

	public static String getNoregCategories(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("noregCategories", "");
	}

	static boolean isDicEnabled(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("dicEnabled", false);
	}

	static boolean isTimeEnabled(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("timeEnabled", false);
	}

	static boolean isNumberEnabled(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("numberEnabled", false);
	}

	static boolean isKeyboardHidden(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("keyboardHidden", false);
	}

	static String getKeyEnterText(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("keyEnterText", "");
	}

	static boolean isOpenReceiptsEnabled(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isOpenReceiptsEnabled", false);
	}

	static boolean isTables(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isTables", false);
	}

	static String getOpenReceiptDefaultName(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("openReceiptDefaultName", "");
	}

	public static boolean isStartCalculator(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isStartCalculator", false);
	}

	public static boolean isApiClientForReceipts(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isApiClient", false);
	}

	public static boolean isSaveApiReceipts(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isSaveApiReceipts", false);
	}

	public static boolean isApiClientForOpenReceipts(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isApiClientForOpenReceipts", false);
	}

	public static String getApiDataFormat(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("apiDataFormat", "");
	}

	public static String getApiUrl(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("apiUrl", "");
	}

	public static String getApiAllowedIPs(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("apiAllowedIPs", "");
	}

	public static void setApiAllowedIPs(Context ctx, String ips)
	{
			PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("apiAllowedIPs", ips).apply();
	}

	public static String getApiUrlPlu(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("apiUrlPlu", "");
	}

	public static String getTerminalId(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("terminalId", "");
	}

	public static String getUrlWaresPosexpert(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("urlWaresPosexpert", "");
	}
	public static void setUrlWaresPosexpert(Context ctx, String urlWaresPosexpert)
	{
			PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("urlWaresPosexpert", urlWaresPosexpert).apply();
	}

	public static boolean isApiServerStarted(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isApiServerStarted", false);
	}

	public static void setApiServerStarted(Context ctx, boolean value)
	{
			PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("isApiServerStarted", value).apply();
	}

	public static boolean isPrintTicket(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isPrintTicket", false);
	}

	public static int getPdfFontSize(Context ctx)
	{
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("pdfFontSize", "8"));
	}

	public static String getTicketText(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("ticketText", "");
	}



	public static String getTablesMap(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("tablesMap", "");
	}

	public static void setTablesMap(Context ctx, String tablesMap)
	{
			PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("tablesMap", tablesMap).apply();
	}

	public static boolean isAdditionalCurrency(Context ctx)
	{
		// Always false for SK, whatever is stored. Because this relies on IS_SK, before init it
		// reads the stored flag even on SK installs.
		if (IS_SK)
		{
			return false;
		}
		else
		{
			return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isAdditionalCurrency", false);
		}
	}

	public static String getAdditionalCurrency(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("additionalCurrency", "");
	}

	static int getAdditionalCurrencyRounding(Context ctx)
	{
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("additionalCurrencyRounding", "0"));
	}

	public static double getExchangeRate(Context ctx)
	{
		// Always 0 for SK. Otherwise a comma is accepted as the decimal separator, so "25,5" gives
		// 25.5. A stored 0, unparsable text or the "1" fallback all give 1.
		if (IS_SK)
		{
			return 0;
		}
		else
		{
			String sExchageRate = PreferenceManager.getDefaultSharedPreferences(ctx).getString("exchangeRate", "1");

			double exchageRate = 1;
			try
			{
				exchageRate = Double.parseDouble(sExchageRate.replace(',', '.'));
				if (exchageRate == 0)
				{
					exchageRate = 1;
				}
			}
			catch (Exception ignore)
			{
			}
			return exchageRate;
		}
	}

	public static String getPinAdministrator(Context ctx)
	{
		// The administrator PIN is stored as given under "pin", and empty text means no PIN; init
		// checks exactly that when choosing PIN-type defaults.
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("pin", "");
	}

	public static void setPinAdministrator(Context ctx, String pin)
	{
			// Only the PIN changes here; the pinType* values init stored earlier stay as they are.
			PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("pin", pin).apply();
	}

	public static String getPinOperator(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("pinOperator", "");
	}

	public static int getPinTypeForPrintCopy(Context ctx)
	{
		// PIN-type getters parse ints stored as strings; init writes "0", "1" or "2" for them.
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("pinTypeForPrintCopy", "0"));
	}

	public static int getPinTypeForSettings(Context ctx)
	{
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("pinTypeForSettings", "0"));
	}

	public static int getPinTypeForChdu(Context ctx)
	{
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("pinTypeForChdu", "0"));
	}

	public static int getPinTypeForEditTables(Context ctx)
	{
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("pinTypeForEditTables", "0"));
	}

	public static int getPinTypeForEditWares(Context ctx)
	{
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("pinTypeForEditWares", "0"));
	}

	public static int getPinTypeForEditCalcButtons(Context ctx)
	{
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("pinTypeForEditCalcButtons", "0"));
	}

	public static int getPinTypeForDeleteReceipt(Context ctx)
	{
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("pinTypeForDeleteReceipt", "0"));
	}

	public static int getPinTypeForStornoReceipt(Context ctx)
	{
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("pinTypeForStornoReceipt", "0"));
	}

	public static int getPinTypeForViewReports(Context ctx)
	{
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("pinTypeForViewReports", "0"));
	}

	public static int getPinTypeForMenu(Context ctx)
	{
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("pinTypeForMenu", "0"));
	}

	public static int getPinTypeForApp(Context ctx)
	{
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("pinTypeForApp", "0"));
	}

	public static int getReportsHoursShift(Context ctx)
	{
		// Empty or unparsable text gives 0, as does an absent key.
		int iHours;
		String sHours = PreferenceManager.getDefaultSharedPreferences(ctx).getString("reportsHoursShift", "");
		try
		{
			iHours = Integer.parseInt(sHours);
		}
		catch (Exception e)
		{
			iHours = 0;
		}
		return iHours;
	}

	public static int getTimeout(Context ctx)
	{
		// Unparsable text gives 3, and anything below 2 is raised to 2, so "0" gives 2 and "2"
		// stays 2. An absent key uses the fallback "3". Because init raises the stored value to at
		// least 5, reads right after init give 5 or more.
		int timeoutMinimal = 3;
		int iTimeout;
		String sTimeout = PreferenceManager.getDefaultSharedPreferences(ctx).getString("timeout", timeoutMinimal + "");
		try
		{
			iTimeout = Integer.parseInt(sTimeout);
		}
		catch (Exception e)
		{
			iTimeout = timeoutMinimal;
		}
		if (iTimeout < timeoutMinimal - 1)
		{
			iTimeout = timeoutMinimal - 1;
		}
		return iTimeout;
	}

	static boolean isBackoffice(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isBackoffice", false);
	}

	static String getBackofficeUrl(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("backofficeUrl", "");
	}

	static String getBackofficeUser(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("backofficeUser", "");
	}

	static String getBackofficePassword(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("backofficePassword", "");
	}

	/**
	 * The receipt comment, name, note, issue date and the toggles below are one key each, read and
	 * written at run time. init gives defaults only to isNoReg, isPrint, isWareVisible, discount
	 * and reportType among them.
	 */
	public static String getReceiptComment(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("receiptComment", "");
	}
	public static void setReceiptComment(Context ctx, String sReceiptComment)
	{
			PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("receiptComment", sReceiptComment).apply();
	}

	public static String getReceiptName(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("receiptName", "");
	}
	public static void setReceiptName(Context ctx, String sReceiptName)
	{
			PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("receiptName", sReceiptName).apply();
	}

	public static String getReceiptNote(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("receiptNote", "");
	}
	public static void setReceiptNote(Context ctx, String sReceiptNote)
	{
			PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("receiptNote", sReceiptNote).apply();
	}


	public static long getReceiptIssueDate(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getLong("receiptIssueDate", 0);
	}
	public static void setReceiptIssueDate(Context ctx, long iReceiptIssueDate)
	{
			PreferenceManager.getDefaultSharedPreferences(ctx).edit().putLong("receiptIssueDate", iReceiptIssueDate).apply();
	}

	public static boolean isNoReg(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isNoReg", false);
	}
	public static void setNoReg(Context ctx, boolean isNoReg)
	{
			PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("isNoReg", isNoReg).apply();
	}

	public static boolean isPrint(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isPrint", false);
	}
	public static void setPrint(Context ctx, boolean isPrint)
	{
			PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("isPrint", isPrint).apply();
	}

	public static boolean isWareVisible(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isWareVisible", false);
	}
	public static void setWareVisible(Context ctx, boolean isWareVisible)
	{
			PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("isWareVisible", isWareVisible).apply();
	}

	public static String getDiscount(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("discount", "");
	}
	public static void setDiscount(Context ctx, String sDiscount)
	{
			PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("discount", sDiscount).apply();
	}

	public static int getReportType(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getInt("reportType", 0);
	}
	public static void setReportType(Context ctx, int iReportType)
	{
			PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt("reportType", iReportType).apply();
	}

	public static boolean isPrivacy(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isPrivacy", false);
	}
	public static void setPrivacy(Context ctx, boolean isPrivacy)
	{
			PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("isPrivacy", isPrivacy).apply();
	}

	public static int getButtonsTextSize(Context ctx)
	{
		// TODO: NumberFormatException
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("buttonsTextSize", ""));
	}

	public static boolean isCameraAsReader(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isCameraAsReader", false);
	}

	public static boolean isFindWareEnabled(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isFindWareEnabled", false);
	}

	public static boolean isSellers(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isSellers", false);
	}

	public static boolean isSellersAutoLogout(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isSellersAutoLogout", false);
	}

	public static String getSellers(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("sellers", "");
	}

	public static void setSellers(Context ctx, String sellers)
	{
			PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("sellers", sellers).apply();
	}


	public static boolean isCalcUserButtonVisible(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isCalcUserButtonVisible", false);
	}

	public static boolean isCalcNextUserButtonVisible(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isCalcNextUserButtonVisible", false);
	}

	public static int getCalcUserButon(Context ctx, int num)
	{
		// Builds the key from the number, so num 3 reads calcUserButton3. init defaults numbers 0
		// to 14 to "0".
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("calcUserButton" + num, "0"));
	}

	public static List<ActivityCalculator.UserButton> getCalcUserButtons(Context ctx)
	{
		// When nothing is stored, five default buttons are built with rates from getVats positions
		// 1, 2 and 3 and saved. A parsed list of exactly five is then padded with ten empty
		// buttons, ids 5 to 14 with rate 0, and saved again, so a first call stores twice and
		// returns 15 buttons. With CZ vats 0, 21, 15, 10, Non_alcoholic and Food get 15, Alcoholic
		// and Other 21, and Press 10.
		String sButtons = PreferenceManager.getDefaultSharedPreferences(ctx).getString("calcUserButtons", "");
		if (sButtons.isEmpty())
		{
			double vats[] = getVats(ctx);
			List<ActivityCalculator.UserButton> buttons = new ArrayList<>();
			buttons.add(new ActivityCalculator.UserButton(0, ctx.getString(R.string.Non_alcoholic), vats[2]));
			buttons.add(new ActivityCalculator.UserButton(1, ctx.getString(R.string.Alcoholic), vats[1]));
			buttons.add(new ActivityCalculator.UserButton(2, ctx.getString(R.string.Food), vats[2]));
			buttons.add(new ActivityCalculator.UserButton(3, ctx.getString(R.string.Press), vats[3]));
			buttons.add(new ActivityCalculator.UserButton(4, ctx.getString(R.string.Other), vats[1]));
			sButtons = ActivityCalculator.getUserButtonsAsString(buttons);
			setCalcUserButtons(ctx, buttons);
		}
		List<ActivityCalculator.UserButton> buttons = ActivityCalculator.getUserButtons(sButtons);
		if (buttons.size() == 5)
		{
			for (int i = 5; i < 15; i++)
			{
				buttons.add(new ActivityCalculator.UserButton(i, "", 0));
			}
			setCalcUserButtons(ctx, buttons);
		}
		return buttons;
	}

	public static void setCalcUserButtons(Context ctx, List<ActivityCalculator.UserButton> buttons)
	{
		// Stores the text form that getCalcUserButtons later parses back with
		// ActivityCalculator.getUserButtons.
		String sButtons = ActivityCalculator.getUserButtonsAsString(buttons);
			PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("calcUserButtons", sButtons).apply();
	}

	public static String getChduDeviceId(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("chduDeviceId", "");
	}
	public static String getChduIdentityFileName(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("identityChduFile", "");
	}
	public static String getChduAuthFileName(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("authChduFile", "");
	}
	public static int getChduPrinterBaudRate(Context ctx)
	{
		// The fallback matches the "38400" that init stores by default.
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("chduPrinterBaudRate", "38400"));
	}
	public static String getChduLabel(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("chduLabel", "");
	}
	public static void setChduLabel(Context ctx, String sLabel)
	{
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("chduLabel", sLabel).apply();
	}

	public static boolean isEkasaLog(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isEkasaLog", false);
	}

	public static boolean isEkasaLogSave(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isEkasaLogSave", false);
	}

	public static String getLicenseCode(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("licenseCode", "");
	}

	public static void setLicenseCode(Context ctx, String licenseCode)
	{
			PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("licenseCode", licenseCode).apply();
	}

	public static String getEmail(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("email", "");
	}

	public static String getIco(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("ico", "");
	}

	static String getDic(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("dic", "");
	}

	public static String getCorporation(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("corporation", "");
	}

	static String getIkp(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("ikp", "");
	}

	static String getEkasaLicense(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("ekasaLicense", "");
	}

	static void setEkasaLicense(Context ctx, String ekasaLicense)
	{
			PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("ekasaLicense", ekasaLicense).apply();
	}

	public static String getBtCommtax2(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("bluetoothCommtax2", "");
	}
	public static String getUsbCommtax2(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("usbCommtax2", "");
	}
	public static String getUsbScale(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("usbScale", "");
	}

	public static boolean isCustomerDisplayEnabled(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isCustomerDisplayEnabled", false);
	}

	public static long getClosingDatetime(Context ctx)
	{
		// The default applies only while no closing time has been stored; setClosingDatetime
		// overwrites it.
		return PreferenceManager.getDefaultSharedPreferences(ctx).getLong("closingDatetime", 1546300800000L);
	}

	public static void setClosingDatetime(Context ctx, long iEndDatetime)
	{
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putLong("closingDatetime", iEndDatetime).apply();
	}
	public static long getOpeningDatetime(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getLong("openingDatetime", 0L);
	}

	public static void setOpeningDatetime(Context ctx, long iStartDatetime)
	{
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putLong("openingDatetime", iStartDatetime).apply();
	}

	public static String getStoreId(Context ctx)
	{
		// Falls back to null, not "", when the key is absent; init stores "01", so null appears
		// only when init has not run.
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("storeId", null);

	}

	static boolean isSam4sShowQr(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isSam4sShowQr", false);
	}

	static boolean isSam4sSendViaBt(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isSam4sSendViaBt", false);
	}
	static boolean isSam4sSendViaUsb(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isSam4sSendViaUsb", false);
	}

	public static String getBtSam4s(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("btSam4s", "");
	}

	public static void setState(Context ctx, int state)
	{
		// Writes the state to the store and to STATE. The IS_* flags keep their old values until
		// init runs again, and defaults already stored are not recomputed for the new state.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt("state", state).apply();
		STATE = state;
	}

	static boolean isCashmatic(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isCashmatic", false);
	}

	public static String getCashmaticHost(Context ctx)
	{
		// These three fall back to null when absent. init stores defaults for all of them, so null
		// appears when init has not run.
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("cashmaticHost", null);
	}

	public static String getCashmaticUser(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("cashmaticUser", null);
	}

	public static String getCashmaticPassword(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("cashmaticPassword", null);
	}

	/**
	 * Default label template that init stores under labelTemplate. It is printer command text with
	 * CRLF line ends, the size line gives the label dimensions in millimetres, and ${name},
	 * ${amount} and ${code} are placeholders in the text.
	 */
	private static final String LABEL_TEMPLATE =
			"SIZE 38.1 mm,25.4 mm\r\n" +
			"DIRECTION 1\r\n" +
			"CLS\r\n" +
			"CODEPAGE UTF-8\r\n" +
			"BLOCK 10,10,295,60,\"1\",0,1,2,\"${name} ${amount} ks\"\r\n" +
			"BARCODE 152,92,\"128\",80,2,0,2,2,\"${code}\"\r\n" +
			"PRINT 1\r\n";

}
