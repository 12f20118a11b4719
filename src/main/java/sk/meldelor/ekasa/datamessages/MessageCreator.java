/*
 * Builds signed SOAP 1.2 request envelopes from the fields of a DataMessage, registering either a
 * receipt or a cash-register location. createXml first validates the message with checkValues and
 * fills in generated header values. For receipts it also computes two validation codes: an RSA
 * signature over key receipt fields, and a SHA-1 digest of that signature. It then serializes the
 * body, digests it with SHA-256, and signs a SignedInfo block that holds that digest. Certificate,
 * signature and body are wrapped into one envelope, using the key store and password set
 * beforehand; the per-message element ids and the last body stay in fields between calls.
 */
package sk.meldelor.ekasa.datamessages;

import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.io.StringWriter;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.UUID;

import sk.meldelor.ekasa.EkasaException;

public class MessageCreator {
	/**
	 * Source of the signing key and certificate. Only its first alias is used, for both the
	 * validation code and the envelope signature, and it must be set before createXml.
	 */
	private KeyStore eKasaKeyStore;
	/**
	 * Password for the private key under that first alias; every signature uses it.
	 */
	private String eKasaKeyPassword;

	/**
	 * Ids are regenerated on each createXml call. idBody links the Body's wsu:Id to the SignedInfo
	 * reference, and idToken links the KeyInfo reference to the certificate token. The other three
	 * tag the Signature, the token reference and the KeyInfo.
	 */
	private String idBody;
	private String idKey;
	private String idSec;
	private String idSign;
	private String idToken;

	/**
	 * Body XML of the most recent createXml call, exactly as it was digested and signed.
	 */
	private String body;

	/**
	 * Whitelist for checkChars: space, ASCII letters and digits, a set of accented letters and
	 * some punctuation. Characters such as '@', ':' or a line break are not in it.
	 */
	private static final String CHARS = " abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789áäčďéěëíľĺňóöôőřšťúůüűýžÁÄČĎÉĚËÍĽĹŇÓÖÔŐŘŠŤÚÜŰÝŽ.,?!_-+*/%°&€()ŕŔ´";

	public void setKeyStore(KeyStore keyStore) {
		this.eKasaKeyStore = keyStore;
	}

	public void setKeyPassword(String keyPassword) {
		this.eKasaKeyPassword = keyPassword;
	}

	/**
	 * Validation runs first, so invalid data throws EkasaException before anything is changed. The
	 * passed DataMessage is then modified: swId, uuid, requestDate and, for receipts, pkp and okp
	 * are written into it.
	 */
	public String createXml(DataMessage data) throws Exception {
		checkValues(data);

		// A message with no municipality, GPS X or other location counts as a receipt. Any one of
		// them makes it a location registration, for which no validation codes are computed.
		boolean createReceipt = data.municipality == null
				&& data.axisX == null
				&& data.locationOther == null;

		data.swId = createSwid();
		data.uuid = UUID.randomUUID().toString();
		data.requestDate = MessageUtils.getDatetimeAsNormalizedString(System.currentTimeMillis());

		if (createReceipt) {
			// OKP is derived from PKP, so PKP must be computed first. Both need the key store, so
			// setKeyStore and setKeyPassword must already have been called.
			data.pkp = createPkp(data);
			data.okp = createOkp(data.pkp);
		}

		// The ids must exist before the body is built, because the body carries idBody and the
		// header references it.
		idBody = "id-" + UUID.randomUUID().toString();
		idToken = "X509-" + UUID.randomUUID().toString();
		idSign = "SIG-" + UUID.randomUUID().toString();
		idSec = "STR-" + UUID.randomUUID().toString();
		idKey = "KI-" + UUID.randomUUID().toString();

		// The body is built before the header because the header holds a SHA-256 digest of this
		// exact string. Any change to the body text after this point would no longer match that
		// digest.
		body = createReceipt? createBodyReceipt(data): createBodyLocation(data);
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<soapenv:Envelope xmlns:soapenv=\"http://www.w3.org/2003/05/soap-envelope\">\n"
				+ createHeader(body) + "\n"
				+ body + "\n"
				+ "</soapenv:Envelope>";
	}

	/**
	 * Returns the body of the last createXml call, or null if none has run.
	 */
	public String getBody() {
		return body;
	}

	/**
	 * Hashes the UTF-8 bytes of the text and returns Base64 without line breaks; a 32-byte SHA-256
	 * digest gives 44 characters.
	 */
	private static String createDigestValue(String text) throws Exception {
	    MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
	    sha256.update(text.getBytes("UTF-8"));
	    byte[] digest = sha256.digest();
	    return Base64.encodeToString(digest, Base64.NO_WRAP);
	}

	/**
	 * Returns the DER encoding of the certificate under the alias as single-line Base64, for the
	 * BinarySecurityToken element. A certificate that is not X.509 fails the cast with
	 * ClassCastException.
	 */
	private static String createSecToken(KeyStore keyStore, String keyAlias) throws Exception {
		X509Certificate cert = (X509Certificate) keyStore.getCertificate(keyAlias);
		return Base64.encodeToString(cert.getEncoded(), Base64.NO_WRAP);
	}

	/**
	 * Signs the UTF-8 bytes of the SignedInfo text with SHA256withRSA, using the private key under
	 * the alias, and returns single-line Base64.
	 */
	private static String createSignatureValue(KeyStore keyStore, String keyAlias, String keyPassword, String signedInfo) throws Exception {
	    Signature signature = Signature.getInstance("SHA256withRSA");
	    signature.initSign((PrivateKey) keyStore.getKey(keyAlias, keyPassword.toCharArray()));
	    signature.update(signedInfo.getBytes("UTF-8"));
	    byte[] signatureBytes = signature.sign();
		return Base64.encodeToString(signatureBytes, Base64.NO_WRAP);
	}

	/**
	 * Builds the PKP: dic, register code, receipt type, receipt number, create date and amount,
	 * joined by '|' in that order and signed with SHA256withRSA. A null field is concatenated as
	 * the literal text null.
	 */
	private String createPkp(DataMessage data) throws Exception {
		String str = data.dic + "|" + data.cashRegisterCode + "|" + data.receiptType + "|" +
			data.receiptNumber + "|" + data.createDate + "|" + data.amount;

		Signature signature = Signature.getInstance("SHA256withRSA");
	    // An empty key store makes nextElement throw NoSuchElementException; createHeader takes
	    // its alias the same way.
	    String keyAlias = eKasaKeyStore.aliases().nextElement();
	    signature.initSign((PrivateKey) eKasaKeyStore.getKey(keyAlias, eKasaKeyPassword.toCharArray()));
	    signature.update(str.getBytes("UTF-8"));
	    byte[] signatureBytes = signature.sign();
	    return Base64.encodeToString(signatureBytes, Base64.NO_WRAP);
	}

	/**
	 * Decodes the Base64 PKP back to bytes and hashes them with SHA-1. The 20-byte digest becomes
	 * 40 lowercase hex digits, split into five groups of eight joined by hyphens: 44 characters in
	 * the form xxxxxxxx-xxxxxxxx-xxxxxxxx-xxxxxxxx-xxxxxxxx.
	 */
	private String createOkp(String pkp) throws Exception {
		byte[] pkpBytes = Base64.decode(pkp, 0);
	    MessageDigest sha1 = MessageDigest.getInstance("SHA1");
	    sha1.update(pkpBytes);
	    String hash = byteArrayToHex(sha1.digest());
	    return hash.substring(0,8) + "-" +
				hash.substring(8,16) + "-" +
				hash.substring(16,24) + "-" +
				hash.substring(24,32) + "-" +
				hash.substring(32,40);
	}

	/**
	 * Hashes a fixed identification string with SHA-1, so every call returns the same 40-character
	 * lowercase hex value.
	 */
	public static String createSwid() throws Exception {
	    MessageDigest sha1 = MessageDigest.getInstance("SHA1");
	    sha1.update("AXIS distribution, s.r.o.|ELIO Kasa A|ELIO eBox Swissbit|4.02.00|V1.01 F6 180".getBytes("UTF-8"));
	    return byteArrayToHex(sha1.digest());
	}

	/**
	 * Serializes the RegisterReceiptRequest body. It reads idBody from the field, so a direct call
	 * uses whatever id the last createXml set. The attribute order here defines the exact body
	 * text that gets digested.
	 */
	public String createBodyReceipt(DataMessage data) throws IOException {
		XmlSerializer serializer = new XmlSerializer();
		StringWriter writer = new StringWriter();
		serializer.setOutput(writer);

		serializer.startTag("soapenv:Body");
		// The namespaces are declared on the Body itself, so the body string digested in
		// makeSignedInfo carries every prefix it uses.
		serializer.attribute("xmlns:soapenv", "http://www.w3.org/2003/05/soap-envelope");
		serializer.attribute("xmlns:wsu", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd");
		serializer.attribute("wsu:Id", idBody);

		serializer.startTag("ekasa:RegisterReceiptRequest");
		serializer.attribute("xmlns:ekasa", "http://financnasprava.sk/ekasa/schema/v2");

		serializer.startTag("ekasa:Header");
		serializer.attribute("Exception", data.exception);
		serializer.attribute("RequestDate", data.requestDate);
		serializer.attribute("SendingCount", data.sendingCount);
		serializer.attribute("SwId", data.swId);
		serializer.attribute("Uuid", data.uuid);
		serializer.endTag("ekasa:Header");

		serializer.startTag("ekasa:ReceiptData");
		serializer.attribute("Amount", data.amount);
		serializer.attribute("BasicVatAmount", data.basicVatAmount);
		serializer.attribute("CashRegisterCode", data.cashRegisterCode);
		serializer.attribute("CreateDate", data.createDate);
		serializer.attribute("CustomerId", data.customerId);
		serializer.attribute("CustomerIdType", data.customerIdType);
		serializer.attribute("Dic", data.dic);
		serializer.attribute("IcDph", data.icDph);
		serializer.attribute("Ico", data.ico);
		serializer.attribute("InvoiceNumber", data.invoiceNumber);
		serializer.attribute("IssueDate", data.issueDate);
		serializer.attribute("Paragon", data.paragon);
		serializer.attribute("ParagonNumber", data.paragonNumber);
		serializer.attribute("ReceiptNumber", data.receiptNumber);
		serializer.attribute("ReceiptType", data.receiptType);
		serializer.attribute("ReducedVatAmount", data.reducedVatAmount);
		serializer.attribute("TaxBaseBasic", data.taxBaseBasic);
		serializer.attribute("TaxBaseReduced", data.taxBaseReduced);
		serializer.attribute("TaxFreeAmount", data.taxFreeAmount);

		// Items are written only for PD and ND receipts, the same types whose items checkValues
		// validates.
		if ("PD".equals(data.receiptType) || "ND".equals(data.receiptType)) {
			serializer.startTag("ekasa:Items");
			for (ReceiptItem item : data.items) {
				// Items with this fixed name are left out of the XML, and isFoundItemByVat ignores
				// them too. checkValues has already rejected null names for these types before
				// this runs.
				if (item.name.equals("Nevyužitá suma poukazu")) {
					continue;
				}
				serializer.startTag("ekasa:Item");
				serializer.attribute("ItemType", item.itemType);
				serializer.attribute("Name", item.name);
				serializer.attribute("Price", item.getPriceAsString());
				serializer.attribute("Quantity", item.getQuantityAsString());
				serializer.attribute("ReferenceReceiptId", item.referenceReceiptId);
				serializer.attribute("SellerId", item.sellerId);
				serializer.attribute("SellerIdType", item.sellerIdType);
				serializer.attribute("SpecialRegulation", item.specialRegulation);
				serializer.attribute("VatRate", item.getVatRateAsString());
				serializer.attribute("VoucherNumber", item.voucherNumber);
				serializer.endTag("ekasa:Item");
			}
			serializer.endTag("ekasa:Items");
		}

		serializer.endTag("ekasa:ReceiptData");

		serializer.startTag("ekasa:ValidationCode");

		serializer.startTag("ekasa:PKP");
		serializer.attribute("cipher", "RSA2048");
		serializer.attribute("digest", "SHA256");
		serializer.attribute("encoding", "base64");
		// createXml sets pkp and okp for receipts. A direct call writes whatever those fields of
		// data hold.
		serializer.text(data.pkp);
		serializer.endTag("ekasa:PKP");

		serializer.startTag("ekasa:OKP");
		serializer.attribute("digest", "SHA1");
		serializer.attribute("encoding", "base16");
		serializer.text(data.okp);
		serializer.endTag("ekasa:OKP");

		serializer.endTag("ekasa:ValidationCode");
		serializer.endTag("ekasa:RegisterReceiptRequest");
		serializer.endTag("soapenv:Body");
		serializer.flush();
		return writer.toString();
	}

	/**
	 * Serializes the RegisterLocationRequest body. Unlike the receipt header, its Header has no
	 * Exception attribute.
	 */
	private String createBodyLocation(DataMessage data) throws IOException {
		XmlSerializer serializer = new XmlSerializer();
		StringWriter writer = new StringWriter();
		serializer.setOutput(writer);

		serializer.startTag("soapenv:Body");
		serializer.attribute("xmlns:soapenv", "http://www.w3.org/2003/05/soap-envelope");
		serializer.attribute("xmlns:wsu", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd");
		serializer.attribute("wsu:Id", idBody);

		serializer.startTag("ekasa:RegisterLocationRequest");
		serializer.attribute("xmlns:ekasa", "http://financnasprava.sk/ekasa/schema/v2");

		serializer.startTag("ekasa:Header");
		serializer.attribute("RequestDate", data.requestDate);
		serializer.attribute("SendingCount", data.sendingCount);
		serializer.attribute("SwId", data.swId);
		serializer.attribute("Uuid", data.uuid);
		serializer.endTag("ekasa:Header");

		serializer.startTag("ekasa:LocationData");
		serializer.attribute("CashRegisterCode", data.cashRegisterCode);
		serializer.attribute("CreateDate", data.createDate);
		serializer.attribute("Dic", data.dic);

		serializer.startTag("ekasa:Location");
		// Exactly one location form is written, chosen in this order: physical address when
		// municipality is set, else GPS, else free-text other location. checkValues has ensured
		// that street and municipality, and X and Y, come in pairs.
		if (data.municipality != null) {
			serializer.startTag("ekasa:PhysicalAddress");
			serializer.attribute("BuildingNumber", data.buildingNumber);
			serializer.attribute("Municipality", data.municipality);
			serializer.attribute("PostalCode", data.postalCode);
			serializer.attribute("PropertyRegistrationNumber", data.propertyRegistrationNumber);
			serializer.attribute("StreetName", data.streetName);
			serializer.endTag("ekasa:PhysicalAddress");
		}
		else if (data.axisX != null) {
			serializer.startTag("ekasa:Gps");
			serializer.attribute("AxisX", data.axisX);
			serializer.attribute("AxisY", data.axisY);
			serializer.endTag("ekasa:Gps");
		}
		else if (data.locationOther != null) {
			serializer.startTag("ekasa:Other");
			serializer.text(data.locationOther);
			serializer.endTag("ekasa:Other");
		}
		serializer.endTag("ekasa:Location");

		serializer.endTag("ekasa:LocationData");
		serializer.endTag("ekasa:RegisterLocationRequest");
		serializer.endTag("soapenv:Body");
		serializer.flush();
		return writer.toString();
	}

	/**
	 * Computes everything the security header needs before writing it: the certificate token, the
	 * SignedInfo over the body digest, and the signature over that SignedInfo text.
	 */
	private String createHeader(String body) throws Exception {
		String keyAlias = eKasaKeyStore.aliases().nextElement();
		String binarySecurityToken = createSecToken(eKasaKeyStore, keyAlias);
		String signedInfo = makeSignedInfo(body, idBody);
		String signatureValue = createSignatureValue(eKasaKeyStore, keyAlias, eKasaKeyPassword, signedInfo);

		XmlSerializer serializer = new XmlSerializer();
		StringWriter writer = new StringWriter();
		serializer.setOutput(writer);

		serializer.startTag("soapenv:Header");
		serializer.startTag("wsse:Security");
		serializer.attribute("xmlns:wsse", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd");
		serializer.attribute("xmlns:wsu", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd");

		serializer.startTag("wsse:BinarySecurityToken");
		serializer.attribute("EncodingType", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary");
		serializer.attribute("ValueType", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3");
		serializer.attribute("wsu:Id", idToken);
		serializer.text(binarySecurityToken);
		serializer.endTag("wsse:BinarySecurityToken");

		serializer.startTag("ds:Signature");
		serializer.attribute("Id", idSign);
		serializer.attribute("xmlns:ds", "http://www.w3.org/2000/09/xmldsig#");

		// The SignedInfo text embedded here is the one that was signed, so both must come from the
		// same makeSignedInfo call.
		serializer.xml(signedInfo);

		serializer.startTag("ds:SignatureValue");
		serializer.text(signatureValue);
		serializer.endTag("ds:SignatureValue");

		serializer.startTag("ds:KeyInfo");
		serializer.attribute("Id", idKey);
		serializer.startTag("wsse:SecurityTokenReference");
		serializer.attribute("wsu:Id", idSec);
		serializer.startTag("wsse:Reference");
		// Points KeyInfo at the BinarySecurityToken by its wsu:Id, so both must use the same
		// idToken value.
		serializer.attribute("URI", "#" + idToken);
		serializer.attribute("ValueType", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3");
		serializer.endTag("wsse:Reference");
		serializer.endTag("wsse:SecurityTokenReference");
		serializer.endTag("ds:KeyInfo");

		serializer.endTag("ds:Signature");
		serializer.endTag("wsse:Security");
		serializer.endTag("soapenv:Header");
		serializer.flush();
		return writer.toString();
	}

	/**
	 * Builds ds:SignedInfo with exclusive canonicalization, RSA-SHA256 signing and a single
	 * reference to the Body by idBody with its SHA-256 digest. The digest is taken over the body
	 * string exactly as serialized.
	 */
	private String makeSignedInfo(String body, String idBody) throws Exception {
		XmlSerializer serializer = new XmlSerializer();
		StringWriter writer = new StringWriter();
		String digestValue = createDigestValue(body);
		serializer.setOutput(writer);

		serializer.startTag("ds:SignedInfo");
		// Namespaces are declared on SignedInfo itself, so the text that createSignatureValue
		// signs carries every prefix it uses.
		serializer.attribute("xmlns:ds", "http://www.w3.org/2000/09/xmldsig#");
		serializer.attribute("xmlns:soapenv", "http://www.w3.org/2003/05/soap-envelope");

		serializer.startTag("ds:CanonicalizationMethod");
		serializer.attribute("Algorithm", "http://www.w3.org/2001/10/xml-exc-c14n#");
		serializer.startTag("ec:InclusiveNamespaces");
		serializer.attribute("xmlns:ec", "http://www.w3.org/2001/10/xml-exc-c14n#");
		serializer.attribute("PrefixList", "soapenv");
		serializer.endTag("ec:InclusiveNamespaces");
		serializer.endTag("ds:CanonicalizationMethod");

		serializer.startTag("ds:SignatureMethod");
		serializer.attribute("Algorithm", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
		serializer.endTag("ds:SignatureMethod");

		serializer.startTag("ds:Reference");
		serializer.attribute("URI", "#" + idBody);
		serializer.startTag("ds:Transforms");
		serializer.startTag("ds:Transform");
		serializer.attribute("Algorithm", "http://www.w3.org/2001/10/xml-exc-c14n#");
		serializer.endTag("ds:Transform");
		serializer.endTag("ds:Transforms");

		serializer.startTag("ds:DigestMethod");
		serializer.attribute("Algorithm", "http://www.w3.org/2001/04/xmlenc#sha256");
		serializer.endTag("ds:DigestMethod");

		serializer.startTag("ds:DigestValue");
		serializer.text(digestValue);
		serializer.endTag("ds:DigestValue");
		serializer.endTag("ds:Reference");
		serializer.endTag("ds:SignedInfo");
		serializer.flush();
		return writer.toString();
	}

	/**
	 * Writes two lowercase hex digits per byte. Masking with 0xff maps negative bytes to 0..255,
	 * so byte -1 becomes ff and 10 becomes 0a.
	 */
	private static String byteArrayToHex(byte[] bytes) {
	    StringBuilder sb = new StringBuilder(bytes.length * 2);
	    for(byte b: bytes) {
	        sb.append(String.format("%02x", b & 0xff));
		}
	    return sb.toString();
	}

	/**
	 * Throws EkasaException with a Slovak message at the first rule broken. A null optional field
	 * skips its format check; the item, receipt-type and date rules below apply as each one
	 * states.
	 */
	public void checkValues(DataMessage data) throws EkasaException {
		// IČO must be exactly 8 digits, register code 16 or 17 digits, DIČ exactly 10 digits, and
		// IČ DPH SK followed by 8 to 10 digits. matches requires the whole string to fit.
		if (data.ico != null && !data.ico.matches("[0-9]{8}")) {
			throw new EkasaException("Neplatné IČO.");
		}

		if (data.cashRegisterCode != null && !data.cashRegisterCode.matches("[0-9]{16,17}")) {
			throw new EkasaException("Neplatný kód pokladnice.");
		}

		if (data.dic != null && !data.dic.matches("[0-9]{10}")) {
			throw new EkasaException("Neplatné DIČ.");
		}

		if (data.icDph != null && !data.icDph.matches("SK[0-9]{8,10}")) {
			throw new EkasaException("Neplatné IČ DPH.");
		}

		// Municipality and street name must be given together, and each is limited to 100
		// whitelisted characters. The same pairing applies to GPS X and Y below, with a limit of
		// 20.
		if (data.municipality != null) {
			if (data.streetName == null || data.streetName.isEmpty()) {
				throw new EkasaException("Chýba povinný údaj: Názov ulice.");
			}
			if (data.municipality.length() > 100) {
				throw new EkasaException("Názov obce môže obsahovať najviac 100 znakov.");
			}
			char c = checkChars(data.municipality);
			if (c != 0) {
				throw new EkasaException("Názov obce obsahuje nepovolený znak: " + c);
			}
		}

		if (data.streetName != null) {
			if (data.municipality == null || data.municipality.isEmpty()) {
				throw new EkasaException("Chýba povinný údaj: Názov obce.");
			}
			if (data.streetName.length() > 100) {
				throw new EkasaException("Názov ulice môže obsahovať najviac 100 znakov.");
			}
			char c = checkChars(data.streetName);
			if (c != 0) {
				throw new EkasaException("Názov ulice obsahuje nepovolený znak: " + c);
			}
		}

		if (data.axisX != null) {
			if (data.axisY == null || data.axisY.isEmpty()) {
				throw new EkasaException("Chýba povinný údaj: GPS Y.");
			}
			if (data.axisX.length() > 20) {
				throw new EkasaException("GPS X môže obsahovať najviac 20 znakov.");
			}
			char c = checkChars(data.axisX);
			if (c != 0) {
				throw new EkasaException("GPS X obsahuje nepovolený znak: " + c);
			}
		}

		if (data.axisY != null) {
			if (data.axisX == null || data.axisX.isEmpty()) {
				throw new EkasaException("Chybí povinný údaj: GPS X.");
			}
			if (data.axisY.length() > 20) {
				throw new EkasaException("GPS Y môže obsahovať najviac 20 znakov.");
			}
			char c = checkChars(data.axisY);
			if (c != 0) {
				throw new EkasaException("GPS Y obsahuje nepovolený znak: " + c);
			}
		}

		// The paragon number must be 1 to 10 digits, with a value in 1..4294967295. For example,
		// 0000000000 passes the length and digit checks but parses to 0 and is rejected, and
		// 4294967296 fails the upper bound. The length check also keeps parseLong from
		// overflowing.
		if (data.paragonNumber != null) {
			if (data.paragonNumber.isEmpty() || !TextUtils.isDigitsOnly(data.paragonNumber)) {
				throw new EkasaException("Číslo paragónu môže obsahovať len číslice.");
			}
			if (data.paragonNumber.length() > 10) {
				throw new EkasaException("Číslo paragónu môže obsahovať najviac 10 číslic.");
			}

			long value = Long.parseLong(data.paragonNumber);
			if (value < 1 || value > 4294967295L) {
				throw new EkasaException("Číslo paragónu " + data.paragonNumber + " je mimo povolený rozsah -1 až 4294967295.");
			}
		}

		if (data.customerId != null && !data.customerId.matches("[0-9a-zA-Z]{1,50}")) {
			throw new EkasaException("Identifikácia zákazníka obsahuje nepovolené znaky.");
		}

		if (data.invoiceNumber != null && data.invoiceNumber.length() > 50) {
			throw new EkasaException("Číslo faktúry môže obsahovať najviac 50 znakov.");
		}

		// For types ND, VK and VY, neither a paragon flag of true nor a customer id is allowed.
		if ("true".equals(data.paragon) &&
				("ND".equals(data.receiptType) || "VK".equals(data.receiptType) || "VY".equals(data.receiptType))) {
			throw new EkasaException("Paragón nie je možné zaevidovať pre typ dokladu: Neplatný doklad, Vklad, Výber.");
		}

		if (data.customerId != null &&
				("ND".equals(data.receiptType) || "VK".equals(data.receiptType) || "VY".equals(data.receiptType))) {
			throw new EkasaException("ID kupujúceho a Typ ID kupujúceho nesmú byť vyplnené pre typ dokladu: Neplatný doklad, Vklad, Výber.");
		}

		// Used only to decide whether voucher items must match some goods item by VAT rate.
		boolean isIcDphUsed = data.icDph != null && !data.icDph.isEmpty();

		boolean hasVoucherItem = false;
		// Item rules apply only to PD and ND receipts; items of other types are not examined here.
		if ("PD".equals(data.receiptType) || "ND".equals(data.receiptType)) {
			for (ReceiptItem item : data.items) {
				// K must not be negative, and V, VO, Z and OZ must not be positive. O and V need a
				// reference receipt id, and VP needs a non-empty voucher number of allowed
				// characters. Any other type, including an empty one, is rejected.
				switch (item.itemType) {
					case "K":
						if (item.price < 0) {
							throw new EkasaException("Položka typu KLADNÁ nesmie mať zápornú cenu.");
						}
						break;
					case "O":
						if (item.referenceReceiptId == null || item.referenceReceiptId.isEmpty()) {
							throw new EkasaException("Položka typu OPRAVNÁ musí obsahovat odkaz na doklad.");
						}
						break;
					case "V":
						if (item.price > 0) {
							throw new EkasaException("Položka typu VRÁTENÉ musí mať zápornú cenu.");
						}
						if (item.referenceReceiptId == null || item.referenceReceiptId.isEmpty()) {
							throw new EkasaException("Položka typu VRÁTENÉ musí obsahovat odkaz na doklad.");
						}
						break;
					case "VO":
						if (item.price > 0) {
							throw new EkasaException("Položka typu VRÁTENÉ OBALY musí mať zápornú cenu.");
						}
						break;
					case "VP":
						if (item.voucherNumber == null || item.voucherNumber.isEmpty()) {
							throw new EkasaException("Číslo poukazu nesmie byť prázdne.");
						}
						if (item.voucherNumber.length() > 255) {
							throw new EkasaException("Číslo poukazu môže obsahovať najviac 50 znakov.");
						}
						char c = checkChars(item.voucherNumber);
						if (c != 0) {
							throw new EkasaException("Číslo poukazu obsahuje nepovolený znak: " + c);
						}
						// When IČ DPH is present, a voucher must share its VAT rate with at least
						// one non-voucher item.
						if (isIcDphUsed) {
							boolean found = isFoundItemByVat(item.vatRate, data.items);
							if (!found) {
								throw new EkasaException("Poukaz " + item.voucherNumber + " so sadzbou " +
									MessageUtils.formatNumber(item.vatRate, 0) +
									" % DPH nie je možné využiť pre žiadny tovar.");
							}
						}
						hasVoucherItem = true;
						break;
					case "Z":
						if (item.price > 0) {
							throw new EkasaException("Položka typu ZÁPORNÁ musí mať zápornú cenu.");
						}
						break;
					case "OZ":
						if (item.price > 0) {
							throw new EkasaException("Položka typu ODPOČÍTANÁ ZÁLOHA nesmie mať kladnů cenu.");
						}
						break;
					case "":
						throw new EkasaException("Typ položky pre '" + item.name + "' nesmie byť prázdny.");
					default:
						throw new EkasaException("Typ položky '" + item.itemType + "' pre '" + item.name + "' nie je platný.");
				}
				// Rules common to every item: price and quantity bounds, a non-empty name of at
				// most 255 allowed characters, and, when present, a reference id of at most 44
				// allowed characters.
				if (item.price < -10000000L || item.price > 10000000L) {
					throw new EkasaException("Cena položky " + item.price + " je mimo povolený rozsah -10000000 až 10000000.");
				}
				if (item.name == null || item.name.isEmpty()) {
					throw new EkasaException("Meno položky nesmie byť prázdne.");
				}
				if (item.name.length() > 255) {
					throw new EkasaException("Meno položky môže obsahovať najviac 255 znakov.");
				}
				char c = checkChars(item.name);
				if (c != 0) {
					throw new EkasaException("Meno položky obsahuje nepovolený znak: " + c);
				}
				if (item.quantity < 0 || item.quantity > 10000000L) {
					throw new EkasaException("Množstvo " + item.quantity + " je mimo povolený rozsah 0 až 10000000.");
				}
				if (item.referenceReceiptId != null && !item.referenceReceiptId.isEmpty()) {
					if (item.referenceReceiptId.length() > 44) {
						throw new EkasaException("ReferenceReceiptId môže obsahovať najviac 44 znakov: " + item.referenceReceiptId);
					}
					c = checkChars(item.referenceReceiptId);
					if (c != 0) {
						throw new EkasaException("ReferenceReceiptId obsahuje nepovolený znak: " + c);
					}
				}
			}

			// OZ applies to the item directly before it, so it cannot be first; this is why the
			// loop below starts at index 1.
			if (!data.items.isEmpty() && "OZ".equals(data.items.get(0).itemType)) {
				throw new EkasaException("Odpočítanú zálohu možno uplatniť len na predchádzajúci tovar.");
			}
			// count tracks OZ items, and a second one throws. Each OZ must follow a K item and
			// have either the same VAT rate or rate 0, and its absolute price must not exceed that
			// item's price. Example: K 100 then OZ -30 passes, but K 100 then OZ -120 fails since
			// 120 > 100.
			int count = 0;
			for (int i = 1; i < data.items.size(); i++) {
				ReceiptItem item = data.items.get(i);
				if ("OZ".equals(item.itemType)) {
					ReceiptItem previousItem = data.items.get(i - 1);
					count++;
					if (count > 1) {
						throw new EkasaException("Doklad môže obsahovať len jednu položku ODPOČÍTANÁ ZÁLOHA.");
					}
					if (!"K".equals(previousItem.itemType)) {
						throw new EkasaException("Odpočítanú zálohu možno uplatniť iba na kladnú položku.");
					}
					if (item.vatRate != previousItem.vatRate && item.vatRate != 0) {
						throw new EkasaException("Odpočítanú zálohu nemožno uplatniť na zadaný tovar kvôli rozdielnym sadzbám DPH.");
					}
					if (-item.price > previousItem.price) {
						throw new EkasaException("Odpočítanú zálohu nemožno uplatniť na zadaný tovar, jeho cena je nižšia.");
					}
				}
			}
		}

		if (data.amount != null) {
			// A non-numeric amount throws NumberFormatException here, not EkasaException.
			double amount = Double.parseDouble(data.amount);
			if (amount < -10000000 || amount > 10000000) {
				throw new EkasaException("Čiastka " + data.amount + " je mimo povolený rozsah -10000000 až 10000000.");
			}
			// hasVoucherItem is set only inside the PD/ND item loop, so this rule affects only
			// those receipts.
			if (hasVoucherItem && amount < 0) {
				throw new EkasaException("Záporná čiastka " + data.amount + " nie je pri použití poukážky povolená.");
			}
		}

		// UF requires an amount and an invoice number, and the invoice number is also checked
		// against the whitelist.
		if ("UF".equals(data.receiptType)) {
			if (data.amount == null || data.amount.isEmpty()) {
				throw new EkasaException("Chýba povinný údaj: čiastka.");
			}
			if (data.invoiceNumber == null || data.invoiceNumber.isEmpty()) {
				throw new EkasaException("Chýba povinný údaj: číslo faktúry.");
			}
			char c = checkChars(data.invoiceNumber);
			if (c != 0) {
				throw new EkasaException("Číslo faktúry obsahuje nepovolený znak: " + c);
			}
		}

		// The issue date must parse to a nonzero value and must not be earlier than a fixed system
		// start instant. It must also not be later than createDate.
		long issueDate = MessageUtils.getNormalizedDatetimeAsLong(data.issueDate);
		long eKasaDate = MessageUtils.getNormalizedDatetimeAsLong("2019-04-01T00:00:00+01:00");
		long createDate = MessageUtils.getNormalizedDatetimeAsLong(data.createDate);
		if (issueDate == 0) {
			throw new EkasaException("Dátum a čas vyhotovenia dokladu je neplatný: " + data.issueDate);
		}
		if (issueDate < eKasaDate) {
			throw new EkasaException("Dátum a čas vyhotovenia dokladu je skorší ako dátum a čas spustenia systému: " + data.issueDate);
		}
		if (issueDate > createDate) {
			throw new EkasaException("Dátum a čas vyhotovenia dokladu je neskorší ako dátum a čas spracovania: " + data.issueDate);
		}
	}

	/**
	 * Searches the items for one with exactly the same VAT rate that is neither a VP voucher nor
	 * an item with the fixed excluded name. It stops at the first match.
	 */
	private boolean isFoundItemByVat(double vatRate, List<ReceiptItem> items) {
		boolean found = false;
		for (ReceiptItem receiptItem : items) {
			if (receiptItem.vatRate == vatRate
					&& !"VP".equals(receiptItem.itemType)
					&& !"Nevyužitá suma poukazu".equals(receiptItem.name)) {
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * Returns the first character of value that is not in CHARS, or 0 when every character is
	 * allowed; an empty string returns 0. Example: a@b returns '@'. Callers treat any nonzero
	 * result as an error and show that character.
	 */
	public static char checkChars(String value) {
		int length = value.length();
		for (int i = 0; i < length; i++) {
			char c = value.charAt(i);
			if (CHARS.indexOf(c) == -1) {
				return c;
			}
		}
		return 0;
	}

}
