/*
 * Converts between the app's Receipt model and the eKasa DataMessage, computes totals and VAT
 * splits, builds printable line objects, and sends them to the printer chosen by the hardware
 * configuration. receiptToDataMessage feeds receiptToPrintObjects and getReceiptPrintObjects.
 * Their object lists go to print, which encodes them and hands both bytes and list to printData,
 * and printData always writes the data to CHDU storage. dataMessageToReceipt runs the other way
 * when checkUnsentReceipts recovers IDs from CHDU records. Shared state includes the Chdu
 * singleton, keys in SharedPreferences, the static Configuration.STATE and the static
 * isTimeCheckEnabled flag.
 */
package cz.calnora.eet.babisjevul;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import cz.calnora.DeviceAclass;
import cz.calnora.DeviceDriverSerialTc;
import cz.calnora.DeviceImachine;
import cz.calnora.DevicePax;
import cz.calnora.DeviceSenraise;
import cz.calnora.DeviceTc;
import cz.calnora.DeviceTelpo;
import cz.calnora.DeviceTianyu;
import cz.calnora.DeviceZ108;
import cz.calnora.DeviceZonerich;
import cz.calnora.DevicesUsb;
import cz.calnora.EpsonDataCreatorEx;
import cz.calnora.PrinterP502a;
import cz.calnora.SunmiPrinter;
import cz.calnora.Utils;
import cz.calnora.JaltevexPrinter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import sk.meldelor.ekasa.ChduExportUtils;
import sk.meldelor.ekasa.chdu.Chdu;
import sk.meldelor.ekasa.chdu.ChduFileInfo;
import sk.meldelor.ekasa.datamessages.AuthData;
import sk.meldelor.ekasa.datamessages.DataMessage;
import sk.meldelor.ekasa.datamessages.IdentityData;
import sk.meldelor.ekasa.datamessages.MessageUtils;
import sk.meldelor.ekasa.datamessages.ReceiptCreator;
import sk.meldelor.ekasa.datamessages.ReceiptItem;

/**
 * All members are static, and isTimeCheckEnabled is the only mutable field.
 */
public class EkasaUtils {

	/**
	 * Action codes accepted by getPinType. ACTION_APP is -1 so the others can start at 0, and any
	 * value not listed here makes getPinType return 0.
	 */
	public static final int ACTION_APP = -1;
	public static final int ACTION_SETTINGS = 0;
	public static final int ACTION_CHDU = 1;
	public static final int ACTION_PRINT_COPY = 2;
	public static final int ACTION_EDIT_TABLES = 3;
	public static final int ACTION_EDIT_WARES = 4;
	public static final int ACTION_EDIT_CALC_BUTTONS = 5;
	public static final int ACTION_DELETE_RECEIPT = 6;
	public static final int ACTION_STORNO_RECEIPT = 7;
	public static final int ACTION_VIEW_REPORTS = 8;
	public static final int ACTION_MENU = 9;

	/**
	 * Copies the header fields one to one, writing boolean flags as the strings "true" and
	 * "false". The issue date falls back to the creation datetime when issueDate is 0. The paragon
	 * flag is "true" exactly when a paragon number exists. Each location field is read from the
	 * receipt's JSON location string and becomes null when the JSON is missing, unparsable or
	 * lacks that key.
	 */
	public static void receiptToDataMessage(Receipt receipt, DataMessage dm) {
		dm.setReceiptNumber(receipt.getNumber());
		dm.setException(receipt.isSimplifiedMode() ? "true" : "false");
		dm.setSendingCount(String.valueOf(receipt.getSendingCount()));
		dm.setReceiptType(toEkasaReceiptType(receipt.getType()));
		dm.setIssueDate(MessageUtils.getDatetimeAsNormalizedString(receipt.getIssueDate() != 0 ? receipt.getIssueDate() : receipt.getDatetime()));
		dm.setCreateDate(MessageUtils.getDatetimeAsNormalizedString(receipt.getDatetime()));
		dm.setParagon(receipt.getParagonNumber() == null ? "false" : "true");
		dm.setParagonNumber(receipt.getParagonNumber());
		dm.setInvoiceNumber(receipt.getInvoiceNumber());
		dm.setCustomerId(receipt.getCustomerId());
		dm.setCustomerIdType(receipt.getCustomerIdType());
		dm.setDic(receipt.getDic());
		dm.setIcDph(receipt.getIcDph());
		dm.setIco(receipt.getIco());
		dm.setCashRegisterCode(receipt.getDeviceId());
		dm.setAmount(MessageUtils.formatNumber(receipt.getSum(), 2));
		dm.setOkp(receipt.getOkp());
		dm.setPkp(receipt.getPkp());
		dm.setReceiptId(receipt.getReceiptId());
		dm.setMunicipality(getValueFromJsonString(receipt.getLocation(), "municipality"));
		dm.setStreetName(getValueFromJsonString(receipt.getLocation(), "streetName"));
		dm.setStreetName(getValueFromJsonString(receipt.getLocation(), "streetName"));
		dm.setAxisX(getValueFromJsonString(receipt.getLocation(), "axisX"));
		dm.setAxisY(getValueFromJsonString(receipt.getLocation(), "axisY"));
		dm.setLocationOther(getValueFromJsonString(receipt.getLocation(), "locationOther"));
		// PD, ND, VJ
		if (receipt.getType() == EetDb.RECEIPT_TYPE_NORMAL || receipt.getType() == EetDb.RECEIPT_TYPE_INVALID || receipt.getType() == EetDb.RECEIPT_TYPE_PICKING) {
			if (receipt.getIcDph() != null) {
				dm.setTaxBaseBasic(MessageUtils.formatNumber(receipt.getTaxBaseBasic(), 2));
				dm.setTaxBaseReduced(MessageUtils.formatNumber(receipt.getTaxBaseReduced() + receipt.getTaxBaseReduced2(), 2));
				dm.setBasicVatAmount(MessageUtils.formatNumber(receipt.getBasicVatAmount(), 2));
				dm.setReducedVatAmount(MessageUtils.formatNumber(receipt.getReducedVatAmount() + receipt.getReducedVatAmount2(), 2));
				dm.setTaxFreeAmount(MessageUtils.formatNumber(receipt.getTaxFreeAmount(), 2));
			} else {
				dm.setTaxFreeAmount(MessageUtils.formatNumber(receipt.getSum(), 2));
			}
			for (Item item : receipt.getItems()) {
				String name = item.name;
				double price = item.price;
				double quantity = item.amount;
				double vatRate = receipt.getIcDph() != null ? item.vat : 0;
				// Empty reference IDs, special regulations and voucher numbers are turned into
				// null instead of empty strings.
				String receiptId = item.referenceReceiptId != null && !item.referenceReceiptId.isEmpty() ? item.referenceReceiptId : null;
				String itemType = determineItemType(item);
				String category = item.category;
				String specialRegulation = item.specialRegulation != null && !item.specialRegulation.isEmpty() ? item.specialRegulation : null;
				String voucherNumber = item.voucherNumber != null && !item.voucherNumber.isEmpty() ? item.voucherNumber : null;
				// A non-empty item comment is appended to the printed name after a single space.
				if (!TextUtils.isEmpty(item.comment)) name = name + " " + item.comment;
				// The special regulation is dropped for any item with a positive VAT rate, even
				// when the rate actually sent is 0 because the receipt has no IC DPH.
				if (item.vat > 0) specialRegulation = null;
				ReceiptItem ri = new ReceiptItem(itemType, category, name, price, quantity, vatRate, receiptId);
				ri.setSpecialRegulation(specialRegulation);
				ri.setVoucherNumber(voucherNumber);
				dm.addItem(ri);
			}
		}
	}

	/**
	 * Reverses receiptToDataMessage. A null numeric string becomes 0, and a malformed one throws
	 * NumberFormatException from the parse call. Only the first reduced base and VAT fields are
	 * filled, and the location is rebuilt as JSON by loc2json.
	 */
	public static void dataMessageToReceipt(DataMessage dm, Receipt receipt) {
		receipt.setNumber(dm.getReceiptNumber());
		receipt.setSimplifiedMode(Boolean.parseBoolean(dm.getException()));
		receipt.setSendingCount(dm.getSendingCount() != null ? Integer.parseInt(dm.getSendingCount()) : 0);
		receipt.setType(receiptToEkasaType(dm.getReceiptType()));
		receipt.setIssueDate(MessageUtils.getNormalizedDatetimeAsLong(dm.getIssueDate()));
		receipt.setDatetime(MessageUtils.getNormalizedDatetimeAsLong(dm.getCreateDate()));
		receipt.setParagonNumber(dm.getParagonNumber());
		receipt.setInvoiceNumber(dm.getInvoiceNumber());
		receipt.setCustomerId(dm.getCustomerId());
		receipt.setCustomerIdType(dm.getCustomerIdType());
		receipt.setDic(dm.getDic());
		receipt.setIcDph(dm.getIcDph());
		receipt.setIco(dm.getIco());
		receipt.setDeviceId(dm.getCashRegisterCode());
		receipt.setSum(dm.getAmount() != null ? Double.parseDouble(dm.getAmount()) : 0);
		receipt.setOkp(dm.getOkp());
		receipt.setPkp(dm.getPkp());
		receipt.setReceiptId(dm.getReceiptId());
		receipt.setTaxBaseBasic(dm.getTaxBaseBasic() != null ? Double.parseDouble(dm.getTaxBaseBasic()) : 0);
		receipt.setTaxBaseReduced(dm.getTaxBaseReduced() != null ? Double.parseDouble(dm.getTaxBaseReduced()) : 0);
		receipt.setBasicVatAmount(dm.getBasicVatAmount() != null ? Double.parseDouble(dm.getBasicVatAmount()) : 0);
		receipt.setReducedVatAmount(dm.getReducedVatAmount() != null ? Double.parseDouble(dm.getReducedVatAmount()) : 0);
		receipt.setTaxFreeAmount(dm.getTaxFreeAmount() != null ? Double.parseDouble(dm.getTaxFreeAmount()) : 0);
		receipt.setLocation(loc2json(dm.getMunicipality(), dm.getStreetName(), dm.getAxisX(), dm.getAxisY(), dm.getLocationOther()));
		// A null type is treated as PD, the same as in receiptToEkasaType, and the receipt's item
		// list is replaced.
		if (dm.getReceiptType() == null ||
				dm.getReceiptType().equals("PD") ||
				dm.getReceiptType().equals("ND") ||
				dm.getReceiptType().equals("VJ")) {
			List<Item> items = new ArrayList<>();
			for (ReceiptItem ri : dm.getItems()) {
				Item item = new Item();
				item.name = ri.getName();
				// The message price is divided by the quantity to get item.price. For example,
				// 7.50 with quantity 3 gives 2.50. A quantity of 0 yields Infinity or NaN rather
				// than an exception. Item type, category and reference ID are not restored.
				item.price = ri.getPrice() / ri.getQuantity();
				item.amount = ri.getQuantity();
				item.vat = ri.getVatRate();
				items.add(item);
			}
			receipt.setItems(items);
		}
	}

	/**
	 * Maps the text type code to the numeric receipt type. Null and unknown codes give 0, the same
	 * value as PD, so only the six pairs shared with toEkasaReceiptType survive a round trip.
	 */
	private static int receiptToEkasaType(String type) {
		if (type == null) return 0; // PD
		switch (type) {
			case "VK":
				return 16;
			case "VY":
				return 17;
			case "ND":
				return 18;
			case "UF":
				return 19;
			case "VJ":
				return 64;
			default:
				return 0;
		}
	}

	/**
	 * Inverse of receiptToEkasaType. Any number not listed is sent as "PD".
	 */
	private static String toEkasaReceiptType(int type) {
		switch (type) {
			case 0:
				return "PD";
			case 16:
				return "VK";
			case 17:
				return "VY";
			case 18:
				return "ND";
			case 19:
				return "UF";
			case 64:
				return "VJ";
			default:
				return "PD";
		}
	}

	/**
	 * With a reference receipt ID, a name prefix of "V " or "O " decides the type first. Otherwise
	 * a non-negative price or a stored itemType gives the stored type, or "O" when none is stored,
	 * and a negative price with no stored type gives "V". Without a reference, the line total
	 * decides: price -2 times amount 3 gives -6, so the result is the stored type or "VO", while
	 * any total of zero or more gives "K".
	 */
	public static String determineItemType(Item item) {
		String itemType;
		if (item.referenceReceiptId != null && !item.referenceReceiptId.isEmpty()) {
			if (item.name.startsWith("V ")) itemType = "V";
			else if (item.name.startsWith("O ")) itemType = "O";
			else if (item.price >= 0 || !TextUtils.isEmpty(item.itemType)) {
				itemType = TextUtils.isEmpty(item.itemType) ? "O" : item.itemType;
			} else {
				itemType = "V";
			}
		} else {
			itemType = item.price * item.amount >= 0 ? "K" : TextUtils.isEmpty(item.itemType) ? "VO" : item.itemType;
		}
		return itemType;
	}

	/**
	 * Each line total is rounded to 2 decimals, and every running sum is re-rounded after each
	 * addition so that binary drift never accumulates.
	 */
	public static void createAmountsAndVats(Receipt receipt) {
		Receipt.getSumByItems(receipt.getItems(), receipt);
		double sum = 0;
		double amountA = 0;
		double amountB = 0;
		double taxFree = 0;
		double amountC = 0;
		double amountH = 0;
		double amountK = 0;
		for (Item item : receipt.getItems()) {
			double itemSum = DataHelper.multiply(item.price, item.amount, 2);
			sum = DataHelper.round(sum + itemSum, 2);
			// An item goes into a VAT bucket only when the receipt has an IC DPH, the item type is
			// not "VO", the category is not PACKAGE, and it is not an "OZ" item at 0%. Rates are
			// matched by exact double equality.
			if (receipt.getIcDph() != null && !"VO".equals(item.itemType) && !"PACKAGE".equals(item.category) &&
					(!"OZ".equals(item.itemType) || item.vat != 0)) {
				if (item.vat == DataMessage.vatRateBasic) {
					amountA = DataHelper.round(amountA + itemSum, 2);
				} else if (item.vat == DataMessage.vatRateReduced) {
					amountB = DataHelper.round(amountB + itemSum, 2);
				} else if (item.vat == DataMessage.vatRateReduced2) {
					amountK = DataHelper.round(amountK + itemSum, 2);
				} else if (item.vat == 0) {
					taxFree = DataHelper.round(taxFree + itemSum, 2);
				} else if (item.vat == DataMessage.vatRateBasicOld) {
					amountH = DataHelper.round(amountH + itemSum, 2);
				} else if (item.vat == DataMessage.vatRateReducedOld) {
					amountC = DataHelper.round(amountC + itemSum, 2);
				} else {
					// An unmatched rate throws before any setter below runs, so the receipt's sum
					// and VAT fields keep their earlier values.
					throw new IllegalArgumentException("Neplatná sadzba DPH " + item.vat + "%.");
				}
			}
		}
		receipt.setSum(sum);
		// NaN payment slots count as 0. When payments exist, the paid total replaces the sum and
		// the difference is stored as rounding. For example, items of 10.02 paid with 10.00 give
		// sum 10.00 and rounding -0.02. Payments that net to exactly 0 leave both the sum and the
		// rounding unchanged.
		double paidSum = (Double.isNaN(receipt.getPaidBy0()) ? 0 : receipt.getPaidBy0()) +
				(Double.isNaN(receipt.getPaidBy1()) ? 0 : receipt.getPaidBy1()) +
				(Double.isNaN(receipt.getPaidBy2()) ? 0 : receipt.getPaidBy2()) +
				(Double.isNaN(receipt.getPaidBy3()) ? 0 : receipt.getPaidBy3()) +
				(Double.isNaN(receipt.getPaidBy4()) ? 0 : receipt.getPaidBy4()) +
				(Double.isNaN(receipt.getPaidBy5()) ? 0 : receipt.getPaidBy5()) +
				(Double.isNaN(receipt.getPaidBy6()) ? 0 : receipt.getPaidBy6());
		if (paidSum != 0) {
			receipt.setSum(paidSum);
			receipt.setRounding(DataHelper.round(paidSum - sum, 2));
		}
		// Each bucket's VAT is computed from its gross amount, and its base is gross minus VAT.
		// The old basic rate is folded into the basic fields and the old reduced rate into the
		// reduced fields, while the second reduced rate keeps its own fields. Without an IC DPH,
		// the item sum (not the paid sum) becomes tax free.
		if (receipt.getIcDph() != null) {
			double vatAmountA = DataHelper.computeVatAmount(amountA, DataMessage.vatRateBasic);
			double taxA = DataHelper.round(amountA - vatAmountA, 2);
			double vatAmountB = DataHelper.computeVatAmount(amountB, DataMessage.vatRateReduced);
			double taxB = DataHelper.round(amountB - vatAmountB, 2);
			double vatAmountK = DataHelper.computeVatAmount(amountK, DataMessage.vatRateReduced2);
			double taxK = DataHelper.round(amountK - vatAmountK, 2);
			double vatAmountC = DataHelper.computeVatAmount(amountC, DataMessage.vatRateReducedOld);
			double taxC = DataHelper.round(amountC - vatAmountC, 2);
			double vatAmountH = DataHelper.computeVatAmount(amountH, DataMessage.vatRateBasicOld);
			double taxH = DataHelper.round(amountH - vatAmountH, 2);
			double vatAmount = DataHelper.round(vatAmountA + vatAmountH, 2);
			double tax = DataHelper.round(taxA + taxH, 2);
			double vatAmount2 = DataHelper.round(vatAmountB + vatAmountC, 2);
			double tax2 = DataHelper.round(taxB + taxC, 2);
			receipt.setBasicVatAmount(vatAmount);
			receipt.setReducedVatAmount(vatAmount2);
			receipt.setTaxBaseBasic(tax);
			receipt.setTaxBaseReduced(tax2);
			receipt.setTaxBaseReduced2(taxK);
			receipt.setReducedVatAmount2(vatAmountK);
			receipt.setTaxFreeAmount(taxFree);
		} else {
			receipt.setTaxFreeAmount(sum);
		}
	}

	/**
	 * Issue receipts (VJ) use their own configured line length. The company text is wrapped to the
	 * same width. The flag passed to the creator is 1 whenever a card payment (paidBy1) is
	 * positive. The receipt's own footer wins over the configured one.
	 */
	public static List<Object> receiptToPrintObjects(Context context, Receipt receipt, boolean copy) {
		DataMessage dmData = new DataMessage();
		receiptToDataMessage(receipt, dmData);
		int lineLength = "VJ".equals(dmData.getReceiptType()) ? Configuration.getIssuesLineLength(context) : Configuration.getLineLength(context);
		String name = prepareFormating(receipt.getCompany(), lineLength);
		String regNumber = receipt.getShop();
		String registerId = receipt.getCashRegisterType();
		String commentBottom = EkasaUtils.createCommentWithExchangeAndName(context, receipt);
		String footer = TextUtils.isEmpty(receipt.getFooter()) ? Configuration.getReceiptFooter(context) : receipt.getFooter();
		List<Object> list =
				new ReceiptCreator().createPrintObjects(dmData, name, regNumber, registerId, receipt.getPaidBy1() > 0 ? 1 : 0, receipt.getRounding(), commentBottom, lineLength, copy, "", footer);
		// Requires a non-empty list. When the first object is text, its total line is wrapped in
		// {h} and {s} markers by addPriceFormating.
		if (list.get(0) instanceof String) {
			list.set(0, addPriceFormating((String) list.get(0)));
		}
		return list;
	}

	/**
	 * Casts the first object to String, so a list that starts with a Bitmap throws
	 * ClassCastException.
	 */
	public static String getReceiptPrintByConfig(Context context, Receipt receipt) {
		List<Object> list = receiptToPrintObjects(context, receipt, false);
		return (String) list.get(0);
	}

	public static void printReceiptViaChdu(Context context, Receipt receipt, boolean copy) {
		List<Object> list = receiptToPrintObjects(context, receipt, copy);
		printViaChdu(context, list);
	}

	public static void printViaChdu(Context context, List<Object> list) {
		printViaChdu(context, list, Configuration.isOpenCash(context), Configuration.isCutPaper(context));
	}

	/**
	 * Gives the CHDU up to 1000 ms to come up. If it is still not initialized, nothing is printed
	 * and nothing is reported.
	 */
	public static void printViaChdu(Context context, List<Object> list, boolean openCash, boolean cutPaper) {
		checkOrInitUsbOrSerialChdu(context, 1000);
		Chdu chdu = Chdu.getInstance();
		if (chdu.isInitialized()) {
			print(context, list, openCash, cutPaper);
		}
	}

	public static void print(Context context, List<Object> list) {
		print(context, list, Configuration.isOpenCash(context), Configuration.isCutPaper(context));
	}

	/**
	 * QR lines are swapped for bitmaps before encoding, so the encoder receives images.
	 */
	public static void print(Context context, List<Object> list, boolean openCash, boolean cutPaper) {
		if (Configuration.isQrAsBitmap(context)) {
			replaceQrByBitmap(list);
		}
		EpsonDataCreatorEx epsonDataCreator = new EpsonDataCreatorEx();
		byte[] data = epsonDataCreator.createData(Configuration.isNarrowFont(context),
				Configuration.isBoldFont(context),
				Configuration.isRemoveDiacritics(context),
				openCash,
				cutPaper,
				Configuration.getLineHeightNormal(context),
				Configuration.getLineHeightNarrow(context),
				Configuration.getHardware(),
				list, Configuration.getLineLength(context));
		// The drawer tag is added after encoding. It therefore never reaches the byte data, but it
		// does reach the object-based drivers in printData, which read the list.
		if (openCash) {
			list.add("<OPEN_DRAWER/>");
		}
		printData(context, data, list);
	}

	/**
	 * Branches are tested in order and the first match wins. Every branch except the last turns
	 * off CHDU printer control because another device prints. The object-based drivers replace
	 * data with the plain text from objectsToString, so the CHDU then stores text instead of
	 * printer bytes, while the TELPO branch keeps the encoded bytes. The final fallback lets the
	 * CHDU print the data itself at the configured baud rate.
	 */
	public static void printData(Context context, byte[] data, List<Object> list) {
		Chdu chdu = Chdu.getInstance();
		int hw = Configuration.getHardware();
		if (Configuration.isInnerPrinter(context) && (hw == Configuration.HARDWARE_SUNMI_V1 || hw == Configuration.HARDWARE_SUNMI_T1 || hw == Configuration.HARDWARE_SUNMI)) {
			chdu.setPrinterControl(false);
			SunmiPrinter.getInstance().print(context, data);
		} else if (Configuration.isInnerPrinter(context) && (hw == Configuration.HARDWARE_JALTEVEX_ANYPOS100 || hw == Configuration.HARDWARE_JALTEVEX_IDT800)) {
			chdu.setPrinterControl(false);
			new JaltevexPrinter().printData(data);
		} else if (Configuration.isInnerPrinter(context) && hw == Configuration.HARDWARE_ZONERICH) {
			chdu.setPrinterControl(false);
			new DeviceZonerich().printData(context, data);
		} else if (Configuration.isInnerPrinter(context) && hw == Configuration.HARDWARE_IMACHINE_A5) {
			chdu.setPrinterControl(false);
			DeviceImachine.getInstance().printData(context, data);
		} else if (Configuration.isInnerPrinter(context) && hw == Configuration.HARDWARE_IMACHINE_A15) {
			chdu.setPrinterControl(false);
			String vid = "0fe6";
			String pid = "811e";
			new DevicesUsb(context, vid + ":" + pid).send(data);
		} else if (Configuration.isInnerPrinter(context) && hw == Configuration.HARDWARE_TC) {
			chdu.setPrinterControl(false);
			DeviceTc.getInstance().printObjects(context, Configuration.getLineLength(context), list);
			data = objectsToString(list).getBytes();
		} else if (Configuration.isInnerPrinter(context) && hw == Configuration.HARDWARE_SENRAISE) {
			chdu.setPrinterControl(false);
			DeviceSenraise.getInstance().printObjects(context, list);
			data = objectsToString(list).getBytes();
		} else if (Configuration.isInnerPrinter(context) && hw == Configuration.HARDWARE_Z108) {
			chdu.setPrinterControl(false);
			DeviceZ108.getInstance().printObjects(context, Configuration.getLineLength(context), list);
			data = objectsToString(list).getBytes();
		} else if (Configuration.isInnerPrinter(context) && hw == Configuration.HARDWARE_PAX) {
			chdu.setPrinterControl(false);
			DevicePax.getInstance().printObjects(context, Configuration.getLineLength(context), list);
			data = objectsToString(list).getBytes();
		} else if (Configuration.isInnerPrinter(context) && hw == Configuration.HARDWARE_ACLAS) {
			chdu.setPrinterControl(false);
			DeviceAclass.getInstance().print(context, Configuration.getLineLength(context), list);
			data = objectsToString(list).getBytes();
		} else if (Configuration.isInnerPrinter(context) && hw == Configuration.HARDWARE_TIANYU) {
			chdu.setPrinterControl(false);
			DeviceTianyu.getInstance().printObjects(context, Configuration.getLineLength(context), list);
			data = objectsToString(list).getBytes();
		} else if (Configuration.isInnerPrinter(context) && hw == Configuration.HARDWARE_TELPO) {
			chdu.setPrinterControl(false);
			DeviceTelpo.getInstance().printObjects(context, Configuration.getLineLength(context), list);
		} else if (!Configuration.getBtPrinter(context).isEmpty() && (DataHelper.getLicenseLevel(context) & 0x4000) > 0 ||
				"AX-P10".equals(Utils.getAndroidOsSystemProperty("persist.sys.customer_model")) && chdu.getChduType() >= 1) {
			chdu.setPrinterControl(false);
			String btPrinter = Configuration.getBtPrinter(context);
			// The address is the text after the first newline. For example, "Printer\nXYZ" gives
			// "XYZ", and with no newline indexOf returns -1, so the whole string is used.
			String printerAddress = btPrinter.substring(btPrinter.indexOf("\n") + 1);
			PrinterP502a.getInstance().printData(context, printerAddress, data);
		} else if (!Configuration.getUsbPrinter(context).isEmpty() && (DataHelper.getLicenseLevel(context) & 0x4000) > 0 ||
			hw == 102 && chdu.getChduType() >= 1) {
			chdu.setPrinterControl(false);
			String usbPrinter = Configuration.getUsbPrinter(context);
			String printerAddress = usbPrinter.substring(usbPrinter.indexOf("\n") + 1);
			new DevicesUsb(context, printerAddress).send(data);
		} else {
			chdu.setPrinterControl(true);
			chdu.setPrinterBaudrate(Configuration.getChduPrinterBaudRate(context));
		}

		// Runs after every branch, so the data is always written to the CHDU as file type 64. A
		// failure is only logged.
		try {
			chdu.writeFile((byte) 64, data);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Unlike receiptToPrintObjects, this always uses the normal line length, passes 0 for the card
	 * flag, uses the configured footer and adds no price markers. Any exception yields an empty
	 * list.
	 */
	public static List<Object> getReceiptPrintObjects(Context context, Receipt receipt, boolean copy) {
		List<Object> list;
		try {
			DataMessage dmData = new DataMessage();
			receiptToDataMessage(receipt, dmData);
			ReceiptCreator creator = new ReceiptCreator();

			String commentBeforeFooter = createCommentWithExchangeAndName(context, receipt);
			int lineLength = Configuration.getLineLength(context);
			list = creator.createPrintObjects(dmData,
					prepareFormating(receipt.getCompany(), lineLength),
					receipt.getShop(), receipt.getCashRegisterType(), 0, receipt.getRounding(), commentBeforeFooter,
					lineLength, copy, "", Configuration.getReceiptFooter(context));
		} catch (Exception ex) {
			list = new ArrayList<>();
		}
		return list;
	}

	// zalomi kazdy riadok textu podla sirky, prednostne na medzere
	public static String prepareFormating(String multilineCommaSeparated, int lineLength) {
		if (multilineCommaSeparated == null) return "";
		StringBuffer sb = new StringBuffer();
		String[] lines = multilineCommaSeparated.split("\n");
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			while (line.length() > 0) {
				if (line.length() > lineLength) {
					int p = lineLength - 1;
					for(; p > 0; p--) if (line.charAt(p) == ' ') break;
					if (p == 0) p = lineLength;
					sb.append(line.substring(0, p).trim()).append("\n");
					// Skips the space the break was made on so that the next line does not start
					// with it. After a hard cut, no character is skipped.
					if (p < lineLength) p++;
					line = line.substring(p);
				} else {
					sb.append(line.trim()).append("\n");
					line = "";
				}
			}
		}
		return sb.toString().trim();
	}

	/**
	 * Returns receipt string as in configuration setting.
	 *
	 * @param context context
	 * @param receipt receipt
	 * @return receipt string according to configuration
	 */
	public static String getReceiptPrintByConfig(Context context, Receipt receipt, boolean copy) {
		// Joins the object list into one string with ReceiptCreator.toString.
		List<Object> list = getReceiptPrintObjects(context, receipt, copy);
		return new ReceiptCreator().toString(list);
	}

	/**
	 * Only the first four payment slots are listed, with NaN treated as 0. The cash line shows the
	 * received amount when it is positive, otherwise the cash paid.
	 */
	private static String createCommentWithExchangeAndName(Context context, Receipt receipt) {
		// vytvorenie riadkov s platbami
		double paidBy0 = receipt.getPaidBy0();
		if (Double.isNaN(paidBy0)) paidBy0 = 0;
		double paidBy1 = receipt.getPaidBy1();
		if (Double.isNaN(paidBy1)) paidBy1 = 0;
		double paidBy2 = receipt.getPaidBy2();
		if (Double.isNaN(paidBy2)) paidBy2 = 0;
		double paidBy3 = receipt.getPaidBy3();
		if (Double.isNaN(paidBy3)) paidBy3 = 0;
		double receivedAmount = receipt.getReceivedAmount();
		String s = "";
		if (paidBy0 != 0) s += "Hotovosť     " + DataHelper.formatNumberLoc(receivedAmount > 0 ? receivedAmount : paidBy0, 2) + "\n";
		if (paidBy1 != 0) s += "Karta        " + DataHelper.formatNumberLoc(paidBy1, 2) + "\n";
		if (paidBy2 != 0) s += "Stravenky    " + DataHelper.formatNumberLoc(paidBy2, 2) + "\n";
		if (paidBy3 != 0) s += "Poukázky     " + DataHelper.formatNumberLoc(paidBy3, 2) + "\n";
		// Change is received minus sum plus the non-cash payments. For example, a sum of 8.50 paid
		// with 10.00 received in cash gives 1.50. A received amount of 0 with negative cash gives
		// a negative value.
		if (receivedAmount > 0 || paidBy0 < 0) {
			// suma na vydanie
			s += "Vydať        " + DataHelper.formatNumberLoc((receivedAmount - receipt.getSum() + paidBy1 + paidBy2 + paidBy3), 2) + "\n";
		}
		if (!TextUtils.isEmpty(receipt.getComment())) s += receipt.getComment() + "\n";
		if (!TextUtils.isEmpty(receipt.getName())) s += receipt.getName() + "\n";
		return s;
	}

	/**
	 * Bitmaps become a placeholder line and QR strings get a trailing newline, while other strings
	 * are appended as they are and so must carry their own line breaks. Any object that is neither
	 * a Bitmap nor a String throws ClassCastException.
	 */
	public static String objectsToString(List<Object> list) {
		StringBuilder sb = new StringBuilder();
		for (Object o : list) {
			if (o instanceof Bitmap) {
				sb.append("[Bitmap]\n");
			} else {
				String s = (String) o;
				if (s.startsWith("QR: ")) {
					sb.append(s);
					sb.append("\n");
				} else {
					sb.append(s);
				}
			}
		}
		return sb.toString();
	}

	/**
	 * org.json's put with a null value removes the key, so absent parts are omitted from the JSON.
	 * getValueFromJsonString then returns null for them, which keeps the round trip intact. Any
	 * failure returns null.
	 */
	public static String loc2json(String municipal, String streetName, String axisX, String axisY, String other) {
		String json = null;
		try {
			json = new JSONObject()
					.put("municipality", municipal)
					.put("streetName", streetName)
					.put("axisX", axisX)
					.put("axisY", axisY)
					.put("locationOther", other).toString();
		} catch (Exception e) {
			// niečo je zle
		}
		return json;
	}

	/**
	 * Returns null for null or unparsable JSON and for a missing key. getString turns non-string
	 * values into text.
	 */
	public static String getValueFromJsonString(String json, String key) {
		String result = null;
		try {
			result = new JSONObject(json).getString(key);
		} catch (Exception e) {
			// niečo je zle
		}
		return result;
	}

	/**
	 * Expects the auth XML in the default preferences. Any failure, including a missing or invalid
	 * certificate, silently shows nothing.
	 */
	public static void checkCertificateValidity(Context context) {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String xmlAuth = prefs.getString("xmlAuth", "");
			String pass = Configuration.getCertPassword(context);
			AuthData authData = new AuthData(xmlAuth, pass);
			long validDeadline = authData.getDateUntil().getTime();
			// The 30-day window is 2,592,000,000 ms, which is larger than the int maximum, so the
			// long literal 30l keeps the product from overflowing.
			if (validDeadline - 30l * 24 * 60 * 60 * 1000 < System.currentTimeMillis()) {
				String message;
				String title = context.getString(R.string.Warning);
				// Chooses the expired message when the deadline has passed and the expiring
				// message while it is still within the window.
				if (validDeadline < System.currentTimeMillis()) {
					message = String.format(Locale.getDefault(), context.getString(R.string.AUTH_EXPIRED), Utils.getDatetimeAsString(validDeadline));
				} else {
					message = String.format(Locale.getDefault(), context.getString(R.string.AUTH_EXPIRES), Utils.getDatetimeAsString(validDeadline));
				}

				new AlertDialog.Builder(context)
						.setTitle(title)
						.setMessage(message)
						.setPositiveButton(R.string.OK, null)
						.create()
						.show();

			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * The stored ID defaults to the configured one, so a first run raises no device warning, and
	 * the stored count defaults to 0. Both dialogs can appear in one call. This method only reads
	 * the two keys and never updates them.
	 */
	public static void checkChduChange(Context context) {
		String deviceIdSet = Configuration.getChduDeviceId(context);
		String deviceIdPrev = context.getSharedPreferences("chdu", Context.MODE_PRIVATE).getString("lastId", deviceIdSet);
		int userDataSize = Chdu.getInstance().getRecordsCount();
		int userDataSize2 = context.getSharedPreferences("chdu", Context.MODE_PRIVATE).getInt("lastCount", 0);
		if (!deviceIdPrev.equals(deviceIdSet) && userDataSize > 0) {
			String title = context.getString(R.string.Warning);
			new AlertDialog.Builder(context)
					.setTitle(title)
					.setMessage("Bylo vyměněno CHDÚ a není prázdné. V menu 'Nástroje CHDÚ' prosím proveďte synchronizaci dat.")
					.setPositiveButton("OK", null)
					.create()
					.show();
		}
		if (userDataSize2 != userDataSize) {
			String title = context.getString(R.string.Warning);
			new AlertDialog.Builder(context)
					.setTitle(title)
					.setMessage("V CHDÚ byla zjištěna nová nebo neznámá data. V menu 'Nástroje CHDÚ' prosím proveďte synchronizaci dat.")
					.setPositiveButton("OK", null)
					.create()
					.show();
		}
	}

	public static void checkOrInitUsbPrinter(Context context) {
	}


	/**
	 * For this USB device ID, setup runs only when no driver exists and the CHDU is uninitialized.
	 * It then polls every 100 ms, so a limit of 1000 ms allows at most 10 sleeps. For the serial
	 * ID, it powers on only when the current driver is the serial class and waits at most 10 × 200
	 * ms = 2 s for a serial number. Other IDs do nothing. The calling thread is blocked while
	 * waiting.
	 */
	public static void checkOrInitUsbOrSerialChdu(Context context, int maxWaitTime) {
		String deviceId = Configuration.getChduDeviceId(context);
		if (deviceId.equals("10c4:ea60")) {
			Chdu chdu = Chdu.getInstance();
			if (Chdu.getInstance().getUserDeviceDriver() == null && !chdu.isInitialized()) {
				chdu.setupUsbDevice(Configuration.getChduDeviceId(context));
				// caka na inicializaciu CHDU najviac maxWaitTime ms
				for (; maxWaitTime > 0 && !chdu.isInitialized(); maxWaitTime -= 100) {
					try {
						Thread.sleep(100);
					} catch (Exception ignored) {}
				}
			}
		} else if (deviceId.equals("EboxSerial")) {
			Chdu chdu = Chdu.getInstance();
			if (chdu.getUserDeviceDriver() instanceof DeviceDriverSerialTc) {
				new DeviceDriverSerialTc().powerEnable(true);
				for (int n = 0; n < 10 && chdu.getSerialNumber() == -1; n++) {
					try {
						Thread.sleep(200);
					} catch (Exception ignored) {
					}
				}
			}
		}
	}

	/**
	 * Strips the "QR: " prefix and any newlines, then replaces the string in place with a
	 * 288-pixel bitmap, so the list must be mutable.
	 */
	private static void replaceQrByBitmap(List<Object> list) {
		for (int i = 0; i < list.size(); i++) {
			Object o = list.get(i);
			if (o instanceof String) {
				String s = (String) o;
				if (s.startsWith("QR: ")) {
					String content = s.substring(4).replace("\n", "");
					Bitmap qr = ReceiptHelper.encodeAsQrBitmap(content, 288);
					list.set(i, qr);
				}
			}
		}
	}

	/**
	 * A stored value of 0 (never saved) or -1 counts as unknown: the current serial is saved and
	 * no change is reported. A known, different value returns true without saving, so true keeps
	 * coming back until saveChduSerialNumber runs.
	 */
	public static boolean isChduSerialNumberChanged(Context context) {
		boolean chduChanged = false;
		if (Chdu.getInstance().isInitialized()) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			int chduSerialPrev = prefs.getInt("prevChduSerial", 0);
			if (chduSerialPrev != Chdu.getInstance().getSerialNumber()) {
				if (chduSerialPrev != 0 && chduSerialPrev != -1) {
					chduChanged = true;
				} else {
					saveChduSerialNumber(context);
				}
			}
		}
		return chduChanged;
	}

	public static void saveChduSerialNumber(Context context) {
		int serial = Chdu.getInstance().getSerialNumber();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putInt("prevChduSerial", serial).apply();
	}

	/**
	 * Returns the second endpoint when the DIC equals any of the three listed values or the ICO
	 * equals the listed value, and the first endpoint otherwise.
	 */
	public static String getUrlByIdentity(IdentityData identityData) { // skontroluj dic a ico
		String dic = identityData.getDic();
		return !"0987654321".equals(dic) && !"1234567890".equals(dic) &&
				!"1122334455".equals(dic) && !"76543210".equals(identityData.getIco()) ? "https://ekasa.financnasprava.sk/mdu/soap/services/v2" : "https://iekasa.financnasprava.sk/mdu/soap/services/v2";
	}

	/**
	 * A missing or unparsable identity gives false.
	 */
	public static boolean isPortable(Context context) {
		boolean portable = false;
		try {
			String xmlIdentity = PreferenceManager.getDefaultSharedPreferences(context).getString("xmlIdentity", "");
			IdentityData identityData = new IdentityData(xmlIdentity);
			portable = "PORTABLE".equals(identityData.getCashRegisterType());
		} catch (Exception ignored) {}
		return portable;
	}

	/**
	 * Receipts without a receipt ID are keyed by OKP, or by their datetime text when they have no
	 * OKP. With duplicate keys, the later receipt replaces the earlier one, and the earlier one
	 * stays in receiptList. Matched receipts are removed, then added back at the end after being
	 * updated. Receipts with no matching CHDU record stay out of receiptList. Returns how many
	 * were matched.
	 */
	public static int checkUnsentReceipts(final List<Receipt> receiptList, TaskLongOperation task) {
		Map<String, Receipt> unsentReceipts = new HashMap<>();
		for (Receipt r : receiptList) {
			if (r.getReceiptId() == null) {
				unsentReceipts.put(r.getOkp() != null ? r.getOkp() : r.getDatetime() + "", r);
			}
		}
		if (unsentReceipts.size() == 0) return 0;

		for (Receipt receipt : unsentReceipts.values()) {
			receiptList.remove(receipt);
		}
		final int foundEntriesCount = unsentReceipts.size();
		ChduExportUtils.ExportListener listener = new ChduExportUtils.ExportListener() {
			@Override
			public void onPrint(String s) {
			}

			@Override
			public void onMessage(DataMessage dmData) {
			}

			@Override
			public void onProgress(int index, int max) {
				if (task != null) {
					String message = "CHDU record " + index + " of " + max;
					task.setMessage(message);
				}
			}

			@Override
			public boolean onFile(ChduFileInfo fileInfo) throws Exception {
				// Only records of type 2 are parsed. Returning false once every key is matched
				// stops the newest-first scan early.
				if (fileInfo != null && fileInfo.type == 2) {
					Chdu chdu = Chdu.getInstance();
					String fileContent = new String(chdu.readFile(fileInfo.pos + ""));
					DataMessage dmData = new DataMessage(fileContent);
					// Uses the same key rule as the map above. A datetime key matches only when
					// the parsed creation date equals the stored millisecond value exactly.
					String key = dmData.getOkp() != null ? dmData.getOkp() : MessageUtils.getNormalizedDatetimeAsLong(dmData.getCreateDate()) + "";
					Receipt receipt = unsentReceipts.get(key);
					if (receipt != null) {
						dataMessageToReceipt(dmData, receipt); // prenesie do aktualneho receipt aj okp a pkp a receiptId
						receiptList.add(receipt);
						unsentReceipts.remove(key);
					}
				}
				return unsentReceipts.size() > 0;
			}
		};

		ChduExportUtils batchUtils = new ChduExportUtils();
		batchUtils.processEntriesDescending(listener);

		return foundEntriesCount - unsentReceipts.size();
	}

	/**
	 * Null and empty values compare as equal through the equals helper below. Any failure reading
	 * the identity gives false.
	 */
	public static boolean isReceiptWithCurrentIdentity(Context context, Receipt receipt) {
		boolean valid = false;
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String xmlIdentity = prefs.getString("xmlIdentity", "");
			IdentityData identityData = new IdentityData(xmlIdentity);
			if (equals(receipt.getDic(), identityData.getDic()) &&
					equals(receipt.getIco(), identityData.getIco()) &&
					equals(receipt.getIcDph(), identityData.getIcDph())) {
				valid = true;
			}
		} catch (Exception ignored) {}
		return valid;
	}

	private static boolean equals(String s1, String s2) {
		if (s1 == null) s1 = "";
		if (s2 == null) s2 = "";
		return s1.equals(s2);
	}

	/**
	 * Finds the total label for the current STATE, walks back to the start of its line, and wraps
	 * that line in markers. For example, "A\nEUR CELKOM 5,00\nB" becomes "A\n{h}EUR CELKOM
	 * 5,00\n{s}B". A label at index 0 is left unmarked, and the label's line must end with a
	 * newline.
	 */
	public static String addPriceFormating(String receipt) {
		int suma = receipt.indexOf(Configuration.STATE == 2
				? "EUR CELKOM" : Configuration.STATE == 1
				? "KČ CELKEM" : Configuration.STATE == 4
				? "FT ÖSSZESEN" : "EUR TOTAL");
		if (suma > 0) {
			while (suma > 0 && receipt.charAt(suma - 1) != '\n') {
				suma--;
			}
			int end = receipt.indexOf("\n", suma) + 1;
			receipt = receipt.substring(0, suma) + "{h}" + receipt.substring(suma, end) + "{s}" + receipt.substring(end);
		}
		return receipt;
	}

	/**
	 * Type 1 needs an administrator PIN and type 2 an operator PIN. When the matching PIN is
	 * empty, the type falls back to 0, and an unknown action also gives 0.
	 */
	public static int getPinType(Context context, int action) {
		int pinType = 0;
		switch (action) {
			case ACTION_APP:
				pinType = Configuration.getPinTypeForApp(context);
				break;
			case ACTION_SETTINGS:
				pinType = Configuration.getPinTypeForSettings(context);
				break;
			case ACTION_CHDU:
				pinType = Configuration.getPinTypeForChdu(context);
				break;
			case ACTION_PRINT_COPY:
				pinType = Configuration.getPinTypeForPrintCopy(context);
				break;
			case ACTION_EDIT_TABLES:
				pinType = Configuration.getPinTypeForEditTables(context);
				break;
			case ACTION_EDIT_WARES:
				pinType = Configuration.getPinTypeForEditWares(context);
				break;
			case ACTION_EDIT_CALC_BUTTONS:
				pinType = Configuration.getPinTypeForEditCalcButtons(context);
				break;
			case ACTION_DELETE_RECEIPT:
				pinType = Configuration.getPinTypeForDeleteReceipt(context);
				break;
			case ACTION_STORNO_RECEIPT:
				pinType = Configuration.getPinTypeForStornoReceipt(context);
				break;
			case ACTION_VIEW_REPORTS:
				pinType = Configuration.getPinTypeForViewReports(context);
				break;
			case ACTION_MENU:
				pinType = Configuration.getPinTypeForMenu(context);
				break;
		}
		if (pinType == 1 && Configuration.getPinAdministrator(context).isEmpty()) pinType = 0;
		if (pinType == 2 && Configuration.getPinOperator(context).isEmpty()) pinType = 0;
		return pinType;
	}


	/**
	 * Loads the type-0 items of the last receipt and prints them as a copy. When no receipt
	 * exists, nothing happens.
	 */
	public static void printLastReceipt(Context context) {
		EetDb eetDb = new EetDb();
		Receipt receipt = eetDb.getLastReceipt(context);
		if (receipt != null) {
			receipt.setItems(eetDb.getItemsByTypeAndParentId(context, 0, receipt.getId()));
			EkasaUtils.printReceiptViaChdu(context, receipt, true);
		}
	}

	/**
	 * The path is lowercased and given a trailing space, and each trimmed comma entry must appear
	 * with a space on both sides. A path ending "drinks" matches the entry "Drinks", but a word at
	 * the very start of the path matches only if the path itself begins with a space.
	 */
	public static boolean isItemCategoryInList(Context context, Item item, String categoryList) {
		if (!categoryList.isEmpty()) {
			String pathItem = WaresHelper.getCurrentCategoryPath(context, item.categoryId);
			if (!pathItem.isEmpty()) {
				pathItem = pathItem.toLowerCase() + " ";
				String[] substrings = categoryList.toLowerCase().split(",");
				for (String item1 : substrings) {
					item1 = item1.trim();
					if (!item1.isEmpty() && pathItem.contains(" " + item1 + " ")) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public interface ClickOkListener {
		void onClickOk();
	}

	/**
	 * Static, so once cleared it stays false for as long as the class stays loaded, and no further
	 * checks run.
	 */
	private static boolean isTimeCheckEnabled = true;

	public static boolean isCheckTimeDialogDisplayed(Context context, ClickOkListener listener) {
		if (isTimeCheckEnabled) {
			// ak je posledna uctenka starsia ako 15 dni, upozorni, ze mozno je nespravny cas.
			// Ak pouzivatel klikne na OK, spusti akciu (listener).
			EetDb eetDb = new EetDb();
			Receipt receipt = eetDb.getLastReceipt(context);
			// Fifteen days is 1,296,000,000 ms, and 1000L keeps the arithmetic in long. Returning
			// true tells the caller that the listener will run only after OK. Cancel leaves the
			// flag set, so the next call shows the dialog again.
			if (receipt != null && receipt.getDatetime() < System.currentTimeMillis() - 1000L * 60 * 60 * 24 * 15) {
				new AlertDialog.Builder(context)
						.setTitle(R.string.Warning)
						.setMessage(R.string.Check_system_time)
						.setNegativeButton(R.string.Cancel, null)
						.setPositiveButton(R.string.OK, (d, w) -> {
							isTimeCheckEnabled = false;
							listener.onClickOk();
						})
						.create()
						.show();
				return true;
			} else {
				isTimeCheckEnabled = false;
			}
		}
		return false;
	}

	/**
	 * STATE 4 and 1 get their own symbols, and every other state gets the euro sign.
	 */
	public static String getCurrency() {
		switch (Configuration.STATE) {
			case 4:
				return "Ft";
			case 1:
				return "Kč";
		}
		return "€";
	}

	/**
	 * An unknown STATE gives 0 and not a valid drawable ID.
	 */
	public static int getFlagResourceId() {
		switch (Configuration.STATE) {
			case 2:
				return R.drawable.flag_sk;
			case 1:
				return R.drawable.flag_cz;
			case 4:
				return R.drawable.flag_hu;
			case 3:
				return R.drawable.flag_de;
			case 5:
				return R.drawable.flag_eu;
		}
		return 0;
	}

	/**
	 * An unknown STATE gives null, which is then passed on by getString.
	 */
	public static String getLang() {
		switch (Configuration.STATE) {
			case 2:
				return "SK";
			case 1:
				return "CS";
			case 4:
				return "HU";
			case 3:
				return "DE";
			case 5:
				return "EU";
		}
		return null;
	}

	/**
	 * In EU mode the app's normal locale resources are used; otherwise the text is taken for the
	 * language chosen by getLang.
	 */
	public static String getString(Context context, int strId) {
		return Configuration.IS_EU ? context.getString(strId) : Utils.getString(context, strId, getLang());
	}

	/**
	 * Left-justifies the text to pad characters, and longer strings are not truncated.
	 */
	public static String getString(Context context, int strId, int pad) {
		String s = getString(context, strId);
		return String.format("%-" + pad + "s", s);
	}

	/**
	 * Only the length of 13 and the leading "2" are checked; the other characters are not required
	 * to be digits.
	 */
	public static boolean isWeightCode(String bcData) {
		return bcData.length() == 13 && bcData.startsWith("2");
	}

	/**
	 * Characters 7 to 11 are read as grams. For example, "2123456012345" gives "01234", which
	 * becomes 1.234. A short or non-numeric code gives 0.
	 */
	public static double getAmountByWeightCode(String bcData) {
		double weight;
		try {
			String weightStr = bcData.substring(7, 12);
			weight = Double.parseDouble(weightStr);
		} catch (Exception e) {
			weight = 0;
		}
		return weight / 1000;
	}

	/**
	 * Keeps the first six characters and pads to 13 with zeros. For example, "2123456012345"
	 * becomes "2123450000000", and a code shorter than six characters gives "".
	 */
	public static String getCodeByWeightCode(String bcData) {
		try {
			return bcData.substring(0, 6) + "0000000";
		} catch (Exception e) {
			return "";
		}
	}
	/**
	 * Kontrola, ci je aktualny rok 2025 alebo neskor.
	 * @return true ak je aktualny rok 2025 alebo viac
	 */
	public static boolean isYear2025Plus() {
		// Uses the device clock and default time zone, so a wrong system time changes the result.
		Calendar cal = Calendar.getInstance();
		return cal.get(Calendar.YEAR) >= 2025;
	}

}
