/*
 * Turns a DataMessage and the shop's header, footer, width and copy settings into a list of print
 * objects for a receipt printer, as strings of fixed-width text. createPrintObjects builds each
 * section in one StringBuffer: titles, identity lines, either a location block (which ends the
 * receipt early) or the item table, totals and VAT summary, then identifiers and the QR part. At
 * split points it moves the buffer into the list. The layout helpers pad, center and wrap text to
 * lineWidth. VatInfos sums gross amounts per VAT rate as BigDecimal strings, and
 * modifyInvalidReceipt post-processes the finished list for ND and VJ receipts.
 */
package sk.meldelor.ekasa.datamessages;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ReceiptCreator {
	
	/**
	 * Returns one string when the location block is printed. Otherwise, for an original receipt
	 * whose type is not ND, VK, VY or VJ, it returns three strings: the body, a line starting with
	 * "QR: ", and the verification tail with the footer. All other cases return one string.
	 * numberOfVouchers equal to 1 adds a card-payment note, and vouchersAmount is printed as the
	 * rounding line and subtracted from the invoice amount.
	 */
	public List<Object> createPrintObjects(DataMessage dataMessage, String headerLine, String premisesName, String salesPlace, int numberOfVouchers, double vouchersAmount, String vouchersText, int lineWidth, boolean copy, String headerLineExtra, String footerLine) {
		List<Object> printObjects = new ArrayList<>();

		StringBuffer sb = new StringBuffer();
		
		// The suffix goes only on the receipt-type titles below, not on the off-line banner.
		String ksuffix = copy ? " - KÓPIA" : "";
		
		// A VAT payer gets an extra rate-code column, so most amount lines below have two variants
		// that differ by trailing characters.
		boolean dphPlatca = dataMessage.icDph != null && !dataMessage.icDph.isEmpty();
		String paragonNumber = dataMessage.paragonNumber;
		String issueDate = dataMessage.issueDate;

		// An ordinary PD receipt prints its title only on a copy.
		if ("PD".equals(dataMessage.receiptType) && copy) {
            appendCentered(sb, "POKLADNIČNÝ DOKLAD" + ksuffix, lineWidth);
            appendLine(sb, lineWidth);
        }
		if ("ND".equals(dataMessage.receiptType)) {
			appendCentered(sb, "NEPLATNÝ DOKLAD" + ksuffix, lineWidth);
			appendLine(sb, lineWidth);
		}
        if ("VK".equals(dataMessage.receiptType)) {
            appendCentered(sb, "VKLAD" + ksuffix, lineWidth);
            appendLine(sb, lineWidth);
        }
        if ("VY".equals(dataMessage.receiptType)) {
            appendCentered(sb, "VÝBER" + ksuffix, lineWidth);
            appendLine(sb, lineWidth);
        }
        if ("UF".equals(dataMessage.receiptType)) {
            appendCentered(sb, "ÚHRADA FAKTURY" + ksuffix, lineWidth);
            appendLine(sb, lineWidth);
        }
        if ("VJ".equals(dataMessage.receiptType)) {
            appendCentered(sb, "VÝDAJKA" + ksuffix, lineWidth);
            appendLine(sb, lineWidth);
        }
		// TextUtils.isEmpty treats a null receiptId as empty, so PD and UF receipts without an id
		// get the off-line banner.
		if (TextUtils.isEmpty(dataMessage.receiptId) && ("PD".equals(dataMessage.receiptType) || "UF".equals(dataMessage.receiptType))) {
			appendCentered(sb, "OFF-LINE DOKLAD", lineWidth);
			appendLine(sb, lineWidth);
		}
		
		if (headerLineExtra != null && !headerLineExtra.isEmpty()) {
			appendCentered(sb, headerLineExtra, lineWidth);
			sb.append("\n");
		}
		
		if (headerLine != null && !headerLine.isEmpty()) {
			appendCentered(sb, headerLine, lineWidth);
			sb.append("\n");
		}
		
		if (premisesName != null && !premisesName.isEmpty()) {
			sb.append("Prevádzka:\n");
			appendCentered(sb, premisesName, lineWidth);
			sb.append("\n");
		}
		
		// Below 42 columns the label and value do not fit on one line, so the value moves to an
		// indented second line.
		if ("PORTABLE".equals(salesPlace)) {
			if (lineWidth < 42)
				sb.append("Predajné miesto:\n             Prenosná pokladnica\n\n");
			else
				sb.append("Predajné miesto: Prenosná pokladnica\n\n");
		}
		
		String receiptNumber = dataMessage.receiptNumber;
		String createDate = MessageUtils.getNormalizedDatetimeAsString(dataMessage.createDate);

        if (!"VJ".equals(dataMessage.receiptType))
		    sb.append("Doklad číslo ").append(receiptNumber).append("\n");

		sb.append("Dátum a čas  ").append(createDate).append("\n");
		sb.append("Pokladnica   ").append(dataMessage.cashRegisterCode).append("\n");
		if (dataMessage.ico != null) {
			sb.append("IČO          ").append(dataMessage.ico).append("\n");
		}
		sb.append("DIČ          ").append(dataMessage.dic).append("\n");
		
		if (dphPlatca) {
			sb.append("IČ DPH       ").append(dataMessage.icDph).append("\n");
		}
		
		if ("UF".equals(dataMessage.receiptType))
			sb.append("Faktúra      ").append(dataMessage.invoiceNumber).append("\n");
		
		if (paragonNumber != null) {
			sb.append("Paragon      ").append(paragonNumber).append("\n");
			if (issueDate != null && !issueDate.isEmpty()) {
				issueDate = MessageUtils.getNormalizedDatetimeAsString(issueDate);			
				sb.append("             ").append(issueDate).append("\n");
			}
		}

		if (dataMessage.getCustomerId() != null) {
			sb.append("Kupujúci     ").append(dataMessage.customerId).append("\n");
		}

		// The location block alone triggers an early return, with no items, totals, identifiers or
		// QR. streetName alone does not trigger it, and axisY is printed only next to axisX.
		if (dataMessage.municipality != null || dataMessage.axisX != null || dataMessage.locationOther != null) {
            appendLine(sb, lineWidth);
            appendCentered(sb, "Poloha pokladnice", lineWidth);
            appendLine(sb, lineWidth);
			
			if (dataMessage.municipality != null)
				sb.append("Obec         ").append(dataMessage.municipality).append("\n");
			if (dataMessage.streetName != null)
				sb.append("Ulica        ").append(dataMessage.streetName).append("\n");
			if (dataMessage.axisX != null)
				sb.append("GPS          ").append(dataMessage.axisX).append(" ").append(dataMessage.axisY).append("\n");
			if (dataMessage.locationOther != null)
				sb.append("Umístenie    ").append(dataMessage.locationOther).append("\n\n\n");

			if (footerLine != null && !footerLine.isEmpty()) {
	            appendCentered(sb, footerLine, lineWidth);
	            sb.append("\n");
			}
			
			printObjects.add(sb.toString());
			
			if ("ND".equals(dataMessage.receiptType))
				modifyInvalidReceipt(printObjects, lineWidth);
			
			return printObjects;
		}
		
		// Rounded to two decimals, so the zero test for fully voucher-paid receipts compares a
		// rounded value.
		double totalAmount = MessageUtils.round(dataMessage.amount, 2);
		VatInfos vatInfos = new VatInfos();
		String taxFreeAmount = null;
		boolean hasVoucherPayment = false;
		
		if ("PD".equals(dataMessage.receiptType) || "ND".equals(dataMessage.receiptType) || "VJ".equals(dataMessage.receiptType)) {
	        appendLine(sb, lineWidth);
			
			sb.append("Názov");
			// Pads the heading so the column captions end at lineWidth. At 42 columns: 5 for
			// "Názov", 12 spaces and a 25-character caption make 42. At 32: 5 + 2 + 25 = 32.
			appendSpaces(sb, lineWidth - 30);
			
			if (lineWidth < 42) {
				if (dphPlatca)
					sb.append("                   Cena  \n");
				else
					sb.append("                     Cena\n");
			} else {
				if (dphPlatca)
					sb.append("Kusov     Cena   Celkom  \n");
				else
					sb.append("  Kusov     Cena   Celkom\n");
			}
	        appendLine(sb, lineWidth);

			// Runs as a separate pass because the voucher flag decides the rate code of every
			// item, including items listed before the VP item.
			for (ReceiptItem item: dataMessage.items) {
				if ("VP".equals(item.itemType)) {
					hasVoucherPayment = true;
					break;
				}
			}
			
	        for(ReceiptItem item: dataMessage.items) {
	        	
	        	// A "##" in an item name forces a line break inside the name.
	        	String name = item.name.replace("##", "\n");
	        	
	        	String ueaPrice = formatNumberLoc(item.unitPrice, 2);
	        	String price = formatNumberLoc(item.price, 2);
	        	String quantity = formatNumberLoc(item.quantity, 3);
	        	String vatRateText = " ";
	        	// Whole quantities drop their decimals, so "2,000" prints as "2" while "1,500"
	        	// stays. Both separators are checked because the default locale may use either.
	        	if (quantity.endsWith(",000") || quantity.endsWith(".000"))
	        		quantity = quantity.substring(0, quantity.length() - 4);
	        	
	        	// Tax-free items (VO type or PACKAGE category) are summed separately. They stay
	        	// out of the VAT summary and get no rate code.
	        	boolean isTaxFreeItem = "VO".equals(item.itemType) || "PACKAGE".equals(item.category);
	        	
	        	if (isTaxFreeItem) 
	        		taxFreeAmount = add(taxFreeAmount, String.valueOf(item.price));
	        	else if (dphPlatca && !("OZ".equals(item.itemType) && item.vatRate == 0)) {
        			vatInfos.addAmount(String.valueOf(item.vatRate), String.valueOf(item.price));
	        	}
	        	
	        	// When vouchers pay the whole receipt and the total rounds to 0, items print
	        	// without rate codes.
	        	if (!isTaxFreeItem && !(hasVoucherPayment && totalAmount == 0))
    				vatRateText = rateToCode(item.vatRate);
	        		
	        	// This item goes into the voucher text below the totals instead of the table. The
	        	// name is 22 characters, so 22 + 1 + (lineWidth - 23) fills the line exactly for a
	        	// non-payer; the payer variant leaves room for the code.
	        	if (name.equals("Nevyužitá suma poukazu")) {
	        		if (dphPlatca) {
	        			vouchersText += String.format("%s %" + (lineWidth - 25) + "s %s\n", name, price, vatRateText);
	        		} else {
	        			vouchersText += String.format("%s %" + (lineWidth - 23) + "s\n", name, price);
	        		}
	        		continue;
	        	}
	        	
	        	if (item.referenceReceiptId != null && !item.referenceReceiptId.isEmpty()) {
					name += " (ref " + item.referenceReceiptId + ")";
	        	}
	        	
	        	// rem is the length of the name's last printed line, used to decide whether the
	        	// amounts fit beside it.
	        	int rem = appendLongTextExt(sb, name, lineWidth);
	        	
	        	// At 32 columns the amounts always go on their own line. 7 + 3 + 8 + 1 + 11 + 1 +
	        	// 1 and 7 + 3 + 8 + 1 + 13 both add up to exactly 32.
	        	if (lineWidth == 32) {
    				sb.append("\n");

	    			String s;
	    			
		        	if (dphPlatca) {
	        			s = String.format(Locale.getDefault(), "%7s x %8s %11s %s", quantity, ueaPrice, price, vatRateText);
	        		} else {
	        			s = String.format(Locale.getDefault(), "%7s x %8s %13s", quantity, ueaPrice, price);
	        		}
		        	
					sb.append(s);
	        	} else {
	    			String s;
		        	if (dphPlatca) {
	        			s = String.format(Locale.getDefault(), "%s %8s %8s %s", quantity, ueaPrice, price, vatRateText);
	        		} else {
	        			s = String.format(Locale.getDefault(), "%s %8s %8s", quantity, ueaPrice, price);
	        		}
		        	
	            	// Right-aligns the amounts after the name when at least one space stays free.
	            	// For example, at width 42 with rem 10 and a 20-character s, 12 spaces are
	            	// added. Otherwise the amounts move right-aligned onto the next line.
	            	if ((lineWidth - rem) > s.length()) {
	            		appendSpaces(sb, (lineWidth - rem) - s.length());
	            		sb.append(s);
	            	} else {
	    				sb.append("\n");
	        			appendSpaces(sb, lineWidth - s.length());
	            		sb.append(s);
	            	}
	        	}
	        	
				sb.append("\n");
	        }
        }
		
		if ("UF".equals(dataMessage.receiptType)) {
	        appendLine(sb, lineWidth);
			int width = appendLongTextExt(sb, "Faktúra " + dataMessage.invoiceNumber, lineWidth);
			// The two trailing spaces for a VAT payer line the amount up with the rate-code column
			// of the other rows.
			String s = String.format(Locale.getDefault(), "%8s", formatNumberLoc(MessageUtils.round(dataMessage.amount, 2) - vouchersAmount, 2)) + (dphPlatca ? "  " : "");
        	if ((lineWidth - width) > s.length()) {
        		appendSpaces(sb, (lineWidth - width) - s.length());
        		sb.append(s);
        	} else {
				sb.append("\n");
    			appendSpaces(sb, lineWidth - s.length());
        		sb.append(s);
        	}
			sb.append("\n");
		}

        appendLine(sb, lineWidth);

		// A positive value gets an explicit plus sign, because String.format shows only the minus
		// sign.
		if (vouchersAmount != 0) {
			String va = formatNumberLoc(vouchersAmount, 2);
			if (vouchersAmount > 0) {
				va = "+" + va;
			}
			sb.append(dphPlatca ? String.format("Zaokrúhlenie %" + (lineWidth - 15) + "s \n", va) : String.format("Zaokrúhlenie %" + (lineWidth - 13) + "s\n", va));
		}

		String s;
		if (dphPlatca) {
			s = String.format(Locale.getDefault(), "EUR CELKOM %8.2f  \n", totalAmount);
		} else {
			s = String.format(Locale.getDefault(), "EUR CELKOM %8.2f\n", totalAmount);
		}
		
		// s ends with a newline that takes no column, hence the + 1. For a non-payer at width 42,
		// s has 20 characters, so 23 spaces plus 19 visible characters fill 42.
		appendSpaces(sb, lineWidth - s.length() + 1);
		
        sb.append(s);

        appendLine(sb, lineWidth);
		
		if (hasVoucherPayment) {
			sb.append("Úhrada poukazom.\n");
		}
		
		if (numberOfVouchers == 1) {
			sb.append("Platba kartou.\n");
		}
		
		if (hasVoucherPayment || numberOfVouchers != 0) {
			sb.append("\n");
		}
		
		// Voucher text that does not end in a newline gets two, so a blank line always follows.
		if (vouchersText != null && !vouchersText.isEmpty()) {
			appendLongTextExt(sb, vouchersText, lineWidth);
			sb.append(vouchersText.endsWith("\n") ? "\n" : "\n\n");
		}

		if ("PD".equals(dataMessage.receiptType) || "ND".equals(dataMessage.receiptType) || "VJ".equals(dataMessage.receiptType)) {
			if (dphPlatca) {
				// The VAT table is skipped when vouchers cover the whole total.
				if (!hasVoucherPayment || totalAmount != 0) {
					
		            sb.append("Sadzba   Základ      DPH\n");
					
		            // computeAmounts adds to the running totals on every call, so it runs once,
		            // here, before the totals are read.
		            vatInfos.computeAmounts();
		            
		            // The six rates print in a fixed order matching codes A to F. createTaxInfo
		            // returns "" for a rate with no items, so absent rates leave no line.
		            sb.append(createTaxInfo(vatInfos.get("" + DataMessage.vatRateBasic)));
		            sb.append(createTaxInfo(vatInfos.get("" + DataMessage.vatRateReduced)));
		            sb.append(createTaxInfo(vatInfos.get("" + DataMessage.vatRateReduced2)));
		            sb.append(createTaxInfo(vatInfos.get("0.0")));
		            sb.append(createTaxInfo(vatInfos.get("" + DataMessage.vatRateBasicOld)));
		            sb.append(createTaxInfo(vatInfos.get("" + DataMessage.vatRateReducedOld)));
		
		        	s = String.format(Locale.getDefault(), "Celkom DPH      %8s\n", vatInfos.totalVatAmount);
		        	sb.append(s);
		        	s = String.format(Locale.getDefault(), "Celkom bez DPH  %8s\n", vatInfos.totalBaseAmount);
		        	sb.append(s);
		        	
					if (taxFreeAmount != null) {
			        	s = String.format(Locale.getDefault(), "Nezdanit. obaly %8s\n", taxFreeAmount);
			        	sb.append(s);
					}
				}
			} else {
				sb.append("Nie sme platcami DPH.\n");
			}
			
			sb.append("\n");
		}

		// When the UID is longer than 28 characters and the width is below 42, it is split after
		// 28 characters. The rest is indented four spaces, the width of "UID ".
		if (!copy && dataMessage.receiptId != null && dataMessage.receiptId.length() > 28) {
			sb.append("UID ");
        	if (lineWidth >= 42) {
        		sb.append(dataMessage.receiptId);
        	} else {
            	sb.append(dataMessage.receiptId.substring(0, 28)).append("\n");
                sb.append("    ").append(dataMessage.receiptId.substring(28));
        	}
			sb.append("\n");
		}

		// Same split as the UID, but at 27 characters, and the one-line form needs a width above
		// 42.
		if (!copy && dataMessage.okp != null && dataMessage.okp.length() > 27) {
			sb.append("OKP ");
        	if (lineWidth > 42) {
        		sb.append(dataMessage.okp);
        	} else {
            	sb.append(dataMessage.okp.substring(0, 27)).append("\n");
                sb.append("    ").append(dataMessage.okp.substring(27));
        	}
			sb.append("\n");
		}

		// Only a receipt without a receiptId gets the PKP line, hard-wrapped at lineWidth.
		if (!copy && (dataMessage.receiptId == null || dataMessage.receiptId.isEmpty()) && !"VJ".equals(dataMessage.receiptType)) {
			appendLongText(sb, "PKP " + dataMessage.pkp, lineWidth);
			sb.append("\n");
		}

		if (!copy && !"ND".equals(dataMessage.receiptType) && !"VK".equals(dataMessage.receiptType) && !"VY".equals(dataMessage.receiptType) && !"VJ".equals(dataMessage.receiptType)) {
			sb.append("\n");
			
			// The body is flushed here so the QR text becomes its own list element. toString
			// relies on the "QR: " prefix of that element.
			printObjects.add(sb.toString());
			sb.setLength(0);
			
			String qrText = dataMessage.createQrCode();
			appendLongText(sb, "QR: " + qrText, lineWidth);
			printObjects.add(sb.toString());
			sb.setLength(0);
			
			sb.append("\n");
			appendCentered(sb, "OVERTE DOKLAD POMOCOU QR KÓDU", lineWidth);
		}
		
		if ("VJ".equals(dataMessage.receiptType)) {
			sb.append("\n\nPrevzal: .......................\n");
			sb.append("\nNie je daňový doklad.\nBude vystavená faktúra.");
			// Instead of the footer text, a VJ receipt gets only the footer's trailing whitespace,
			// as paper feed.
			sb.append(getFeeds(footerLine));
			sb.append("\n");
		}

		if (footerLine != null && !footerLine.isEmpty() && !"VJ".equals(dataMessage.receiptType)) {
            appendCentered(sb, footerLine, lineWidth);
            sb.append("\n");
		}

		printObjects.add(sb.toString());
		
		if ("ND".equals(dataMessage.receiptType) || "VJ".equals(dataMessage.receiptType))
			modifyInvalidReceipt(printObjects, lineWidth);
		
		return printObjects;
	}
	
	// Inserts the invalid-receipt marker after every second line of each text block.
	private void modifyInvalidReceipt(List<Object> printObjects, int lineWidth) {
		StringBuffer sb = new StringBuffer();
        appendCentered(sb, "--- NEPLATNÝ DOKLAD ---", lineWidth);
        String invalidString = sb.toString();

        for(int k = 0; k < printObjects.size(); k++) {
        	Object po = printObjects.get(k);
        	
        	if (po instanceof String) {
            	String s = (String)po;      	
            	
            	sb.setLength(0);
            	
            	int i = 0;
            	int j, ll;
            	for(j = 0; j < s.length(); j++) {
            		char c = s.charAt(j);
            		sb.append(c);
            		if (c == '\n') {
            			ll = i++;
            			if ((ll % 2) == 1) {
            				sb.append(invalidString);
            				if (j == s.length() - 1 && k == printObjects.size() - 1) {
            					sb.append("\n\n\n");
            				}
            			}
            		}
            	}
            	
            	printObjects.set(k, sb.toString());
        	}
        }
	}
	
	/**
	 * Bitmaps become a placeholder line. The QR element is the only element that does not end in a
	 * newline, so one is added after it.
	 */
	public String toString(List<Object> messages) {
		String result = "";
		String qrPrefix = "QR: ";
		for(Object message: messages) {
			if (message instanceof Bitmap) {
				result += "[Bitmap]\n";
			} else {
				String msg = (String)message;
				if (msg.startsWith(qrPrefix))
					result += message + "\n";
				else
					result += msg;
			}
		}
		return result;
	}
	
	/**
	 * The -1 limit keeps trailing empty pieces, so "abc\n" yields a second, blank line. Left
	 * padding is (lineWidth - n) / 2: at width 32, "VKLAD" gets "%18s", which is 13 spaces. A line
	 * longer than the width gets no padding.
	 */
	private static void appendCentered(StringBuffer sb, String s, int lineWidth) {
		String[] split = s.split("\\n", -1);
		for(String line: split) {
			int n = line.length();
			int off = (lineWidth - n) / 2;
			sb.append(String.format("%" + (n + off) + "s\n", line));
		}
	}
	
	private static void appendLine(StringBuffer sb, int lineWidth) {
		for(int i = 0; i < lineWidth; i++) 
			sb.append('-');
		sb.append("\n");
	}

	private static void appendSpaces(StringBuffer sb, int count) {
		for(int i = 0; i < count; i++)
			sb.append(' ');
	}

	/**
	 * Pads so that s ends exactly at column lineWidth, then ends the line.
	 */
	private static void appendRight(StringBuffer sb, int lineWidth, String s) {
		appendSpaces(sb, lineWidth - s.length());
		sb.append(s);
		sb.append("\n");
	}

	/**
	 * Hard wrap with no regard for words: a newline is inserted before the character that would
	 * exceed lineWidth. Existing newlines reset the count. At width 4, "ABCDEF" becomes "ABCD\nEF"
	 * and the method returns 2, the length of the last line.
	 */
	private int appendLongText(StringBuffer sb, String s, int lineWidth) {
		int i = 0;
		
		for(int j = 0; j < s.length(); j++) {
			char c = s.charAt(j);
			
			if (c == '\n') {
				i = 0;
			} else {
				int k = i++;
				if (k == lineWidth) {
					sb.append('\n');
					i = 1;
				}
			}
			
			sb.append(c);
		}
		
		return i;
	}

	// Wraps the text at the last space of a full line where possible; returns the length of the last line.
	private int appendLongTextExt(StringBuffer sb, String s, int lineWidth) {
		// i counts characters on the current output line. x is the buffer position of the last
		// space seen, or where that space is about to be appended, and y is the space's index in
		// s.
		int i = 0;
		
		int x = -1, y = -1;
		
		for(int k = 0; k < s.length(); k++) {
			char c = s.charAt(k);
			
			if (c == '\n') {
				i = 0;
				x = y = -1;
			} else if (c == ' ') {
				x = sb.length();
				y = k;
			}
			
			// A full line breaks at its last space. If the current character is that space, it
			// becomes the newline; otherwise the earlier space in the buffer is replaced, and the
			// count restarts with the characters after it. At width 5, "ab cdef" gives "ab\ncdef"
			// and returns 4. Without a space, the line breaks hard.
			if (i == lineWidth) {
				if (x != -1) {
					if (x == sb.length()) {
						c = '\n';
						i = k - y - 1;
					} else {
						sb.setCharAt(x, '\n');
						i = k - y - 1;
					}
					x = y = -1;
				} else {
					sb.append('\n');
					i = 0;
				}
			}
			
			sb.append(c);
			
			i++;
		}
		
		return i;
	}
	
	/**
	 * Returns the run of whitespace or control characters at the end of s, without its first
	 * character. "Ďakujeme\n\n" gives "\n\n", and null or "" gives "".
	 */
	private String getFeeds(String s) {
		if (s == null)
			s = "";
		
		int i = s.length();
		while(i > 1 && s.charAt(i - 1) <= ' ')
			i--;
		return s.substring(i);
	}
	
	/**
	 * Rounds before formatting. The default locale decides the decimal separator.
	 */
	public static String formatNumberLoc(double d, int precision) {
		return String.format(Locale.getDefault(), "%." + precision + "f", MessageUtils.round(d, precision));
	}

    /**
     * Gross (VAT-inclusive) amounts are summed per rate key as scale-2 BigDecimal strings. The
     * stored rate is rounded to a whole number, so the key "20.0" holds rate "20". Totals stay
     * null until computeAmounts has seen at least one rate.
     */
    public static class VatInfos {
	    HashMap<String, VatInfo> vatInfos = new HashMap<>();
	    String totalAmount = "0";
	    String totalVatAmount = null;
	    String totalBaseAmount = null;
	    
	    public void addAmount(String rate, String amount) {
	    	VatInfo vi = vatInfos.get(rate);
	    	if (vi == null) {
	    		vi = new VatInfo();
	    		vatInfos.put(rate, vi);
	    		vi.rate = new BigDecimal(rate).setScale(0, RoundingMode.HALF_UP).toString();
	    		vi.amount = "0";
	    	}
	    	vi.amount = new BigDecimal(vi.amount).add(new BigDecimal(amount)).setScale(2, RoundingMode.HALF_UP).toString();
	    }
	    
	    public VatInfo get(String rate) {
	    	return vatInfos.get(rate);
	    }
	    
	    public void computeAmounts() {
	    	for(VatInfo vi: vatInfos.values()) {
	    		// Takes VAT out of a gross amount as gross × rate / (100 + rate), rounded half-up
	    		// to cents. For 12.00 at 20%: 240 / 120 = 2.00 VAT, and the base is 10.00.
	    		vi.vatAmount = new BigDecimal(vi.amount).multiply(new BigDecimal(vi.rate)).divide(new BigDecimal("100").add(new BigDecimal(vi.rate)), 2, RoundingMode.HALF_UP).toString();
	    		vi.baseAmount = new BigDecimal(vi.amount).subtract(new BigDecimal(vi.vatAmount)).toString();
	    		
	    		totalAmount = new BigDecimal(totalAmount).add(new BigDecimal(vi.amount)).toString();
	    		
	    		if (totalVatAmount == null)
	    			totalVatAmount = "0";
	    		totalVatAmount = new BigDecimal(totalVatAmount).add(new BigDecimal(vi.vatAmount)).toString();
	    		
	    		if (totalBaseAmount == null)
	    			totalBaseAmount = "0";
	    		totalBaseAmount = new BigDecimal(totalBaseAmount).add(new BigDecimal(vi.baseAmount)).toString();
	    	}
	    }
    }

    public static class VatInfo {
        String rate = null;
        String baseAmount = null;
        String vatAmount = null;
        String amount = null;
    }
    
    /**
     * Prints a row as code, rate, base and VAT. The rate string is a whole number, so the code
     * lookup compares whole-number doubles.
     */
    private String createTaxInfo(VatInfo vatInfo) {
    	if (vatInfo == null)
    		return "";
    	
    	String rateCode = rateToCode(Double.parseDouble(vatInfo.rate));
    	
        return String.format(Locale.getDefault(), "%s  %2s%% %8s %8s\n", rateCode, vatInfo.rate, vatInfo.baseAmount, vatInfo.vatAmount);
    }
    
    /**
     * Compares doubles exactly against the DataMessage constants. Zero maps to D, and any other
     * rate gives a blank code column.
     */
    private String rateToCode(double rate) {
        if (rate == DataMessage.vatRateBasic) {
            return "A";
        }
        if (rate == DataMessage.vatRateReduced) {
            return "B";
        }
        if (rate == DataMessage.vatRateReduced2) {
            return "C";
        }
        if (rate == 0.0) {
            return "D";
        }
        if (rate == DataMessage.vatRateBasicOld) {
            return "E";
        }
        if (rate == DataMessage.vatRateReducedOld) {
            return "F";
        }
        return " ";
    }

	/**
	 * A null first operand counts as zero, which lets callers start a sum from null as
	 * taxFreeAmount does. The result has scale 2, rounded half-up.
	 */
	public static String add(String b1, String b2) {
		if (b1 == null)
			b1 = "0";
		
		return new BigDecimal(b1).add(new BigDecimal(b2)).setScale(2, RoundingMode.HALF_UP).toString();
	}

	public static String sub(String b1, String b2) {
		if (b1 == null)
			b1 = "0";
		
		return new BigDecimal(b1).subtract(new BigDecimal(b2)).setScale(2, RoundingMode.HALF_UP).toString();
	}

	/**
	 * Returns b1 percent of b2, rounded half-up to two decimals.
	 */
	public static String percents(String b1, String b2) {
		return new BigDecimal(b2).multiply(new BigDecimal(b1)).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP).toString();
	}

	/**
	 * Uses the same extraction formula as computeAmounts, with the rate in its double text form.
	 * For example, "12.00" at 20.0 gives "2.00".
	 */
	public static String computeVatAmount(String baseAmount, double vatRate) {
		String vat = "" + vatRate;
		return new BigDecimal(baseAmount).multiply(new BigDecimal(vat)).divide(new BigDecimal("100").add(new BigDecimal(vat)), 2, RoundingMode.HALF_UP).toString();
	}

}
