/*
 * Starts a card payment in an external payment app and reads back its reply. processPayment builds
 * a JSON request with createJsonData on a new thread and puts it in the launch intent of the app
 * installed as PACKAGE_NAME_DEMO. It then launches that app through the caller's
 * ActivityResultLauncher. createJsonData needs an idToken, which getToken caches in the static
 * token and renews by signing in again once the cached one has run out. parseResponse turns the
 * reply JSON into a Response, and responseCode2text renders its code as text.
 */
package cz.calnora.eet.babisjevul;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;

import cz.calnora.SoapCommunicator;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Terminal7Pay {

	public static final String PACKAGE_NAME_DEMO = "com.sevenpay.tnp_test";

	/**
	 * expiresIn is the lifetime in seconds from the sign-in reply, and datetime is the epoch
	 * second when it was stored. Both start at 0, so the first freshness check fails and a sign-in
	 * happens.
	 */
	private static class Token {
		private String idToken;
		private String refreshToken;
		private int expiresIn;
		private long datetime;
	}

	/**
	 * Static, so every Terminal7Pay instance shares the cached token across payments.
	 */
	static Token token = new Token();
	/**
	 * Body getToken posts to TOKEN_REQUEST_URL. The reply must contain idToken, refreshToken and
	 * expiresIn, or getToken returns null.
	 */
	String TOKEN_REQUEST_JSON = "{\n" +
		"  \"email\":\"support@distributor.example\",\n" +
		"  \"password\":\"YOUR_PASSWORD\",\n" +
		"  \"returnSecureToken\":\"true\"\n" +
		"}\n";
	String TOKEN_REQUEST_URL = "https://identitytoolkit.googleapis.com/v1/accounts:signInWithPassword?key=YOUR_API_KEY";

	/**
	 * Returns at once; the work runs on a new thread, which keeps the token request inside
	 * createJsonData off the caller's thread. If there is no launch intent for PACKAGE_NAME_DEMO,
	 * for example because that app is not installed, the thread just ends and nothing is launched
	 * or reported.
	 */
	public void processPayment(final Activity activity,
							   final ActivityResultLauncher<Intent> launcher,
							   final String amount,
							   final String currency // CZK EUR
	) {
		new Thread(() -> {
			String jsonData = Terminal7Pay.this.createJsonData(amount, currency);

			// Start eCash activity with result
			Intent eCashIntent = activity.getPackageManager().getLaunchIntentForPackage(PACKAGE_NAME_DEMO);
			if (eCashIntent == null) {
				return;
			}
			eCashIntent.putExtra("activity_for_result", 2);
			eCashIntent.putExtra("softpos_ecr", jsonData);
			// With CLEAR_TOP, if the target activity is already in the task, the activities above
			// it are closed rather than a copy being stacked on top.
			eCashIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			launcher.launch(eCashIntent);
		}).start();
	}

	/**
	 * Builds the request by string concatenation with fixed partner, terminal and sequence values.
	 * Only the amount, currency, timestamp and idToken change per call. Values are inserted
	 * unescaped, so they must not contain quotes.
	 */
	String createJsonData(final String amountCC, final String currency) {
		String partnerID = "YOUR_PARTNER_ID";
		String merchantTaxID = "YOUR_MERCHANT_TAX_ID";
		String senderAppID = "";
		String version = "2.1";
		int ecrID = 1234;
		int sequenceNumber = 4444;
		int transactionType = 1;
		// Converts major units to minor units: "12.50" gives 1250.0, rounded to 1250. Math.round
		// returns a long that the cast cuts to int, so amounts above about 21474836 major units
		// wrap. A non-numeric amount throws NumberFormatException.
		int transactionAmount = (int)Math.round(Double.parseDouble(amountCC)*100.0);
		// ISO 4217 numeric codes: "CZK" maps to 203, and any other string, including "EUR", maps
		// to 978. A null currency throws NullPointerException.
		int amountCurrency = currency.equals("CZK") ? 203 : 978;
		long nowMillis = System.currentTimeMillis();
		String timestamp = getTimestamp(nowMillis);
		String idToken = getToken();
		String guid = "";

		return "{\n" +
			"   \"partnerID\":\"" + partnerID + "\",\n" +
			"   \"merchantTaxID\":\"" + merchantTaxID + "\",\n" +
			"   \"senderAppID\":\"" + senderAppID + "\",\n" +
			"   \"version\":\"" + version + "\",\n" +
			"   \"ecrID\":" + ecrID+  ",\n" +
			"   \"sequenceNumber\":" + sequenceNumber+ ",\n" +
			"   \"transactionType\":" + transactionType+ ",\n" +
			"   \"transactionAmount\":" + transactionAmount+  ",\n" +
			"   \"amountCurrency\":" + amountCurrency+ ",\n" +
			"   \"timestamp\":\"" + timestamp + "\",\n" +
			"   \"idToken\":\"" + idToken + "\",\n" +
			"   \"additionalData\":{\n" +
			"      \"guid\":\"" + guid + "\"\n" +
			"   }\n" +
			"}";
	}

	public static class Response {
		public String partnerID;
		public String senderAppID;
		public String version;
		public int ecrID;
		public int sequenceNumber;
		public int transactionType;
		public int transactionAmount;
		public int amountCurrency;
		public int actionResult;
		public String timestamp;
		public int responseCode;
		public int traceNumber;
		public String rrn;
		public String authorizationCode;
		public String merchantID;
		public String terminalID;
		public String settlementDate;
		public String cardNumber;
		public String cardType;
		public String cardApplicationName;
		public String aid;
		public int pinAuthentication;
		public String transactionCryptogram;
		public String tsi;
		public String installmentSaleDetails;
		public String guid;
	}

	/**
	 * Never throws; on malformed JSON it returns a Response with responseCode -1 and all other
	 * fields at Java defaults, and missing fields become -1 or null.
	 */
	public static Response parseResponse(String jsonStr) {
		Response response = new Response();
		response.responseCode = -1;
		try {
			// Only this constructor can throw. The opt calls below fall back to their defaults for
			// missing or unusable values, so a partly filled reply still gives a Response.
			JSONObject json = new JSONObject(jsonStr);
			response.partnerID = json.optString("partnerID", null);
			response.senderAppID = json.optString("senderAppID", null);
			response.version = json.optString("version", null);
			response.ecrID = json.optInt("ecrID", -1);
			response.sequenceNumber = json.optInt("sequenceNumber", -1);
			response.transactionType = json.optInt("transactionType", -1);
			response.transactionAmount = json.optInt("transactionAmount", -1);
			response.amountCurrency = json.optInt("amountCurrency", -1);
			response.actionResult = json.optInt("actionResult", -1);
			response.timestamp = json.optString("timestamp", null);

			JSONObject additionalData = json.optJSONObject("additionalData");
			// Without additionalData, responseCode stays -1, which responseCode2text reports as
			// an unknown error.
			if (additionalData != null) {
				response.responseCode = additionalData.optInt("responseCode", -1);
				response.traceNumber = additionalData.optInt("traceNumber", -1);
				response.rrn = additionalData.optString("rrn", null);
				response.authorizationCode = additionalData.optString("authorizationCode", null);
				response.merchantID = additionalData.optString("merchantID", null);
				response.terminalID = additionalData.optString("terminalID", null);
				response.settlementDate = additionalData.optString("settlementDate", null);
				response.cardNumber = additionalData.optString("cardNumber", null);
				response.cardType = additionalData.optString("cardType", null);
				response.cardApplicationName = additionalData.optString("cardApplicationName", null);
				response.aid = additionalData.optString("aid", null);
				response.pinAuthentication = additionalData.optInt("pinAuthentication", -1);
				response.transactionCryptogram = additionalData.optString("transactionCryptogram", null);
				response.tsi = additionalData.optString("tsi", null);
				response.installmentSaleDetails = additionalData.optString("installmentSaleDetails", null);
				response.guid = additionalData.optString("guid", null);
			}
		} catch(JSONException exc) {
			exc.printStackTrace();
		}

		return response;
	}

	/**
	 * Unlisted codes fall to the default branch, which includes the number, e.g. 42 gives "Unknown
	 * error 42.".
	 */
	public static String responseCode2text(int responseCode) {
	  switch (responseCode) {
		  case 0:
			  return "Transaction approved/successful";
		  case 103:
			  return "Voice referral (voice authorization required)";
		  case 104:
			  return "General rejection (no reason details)";
		  case 105:
			  return "Card not supported";
		  case 106:
			  return "Transaction not supported";
		  case 107:
			  return "Card expired";
		  case 108:
			  return "PIN entry attempts exceeded";
		  case 109:
			  return "Wrong PIN";
		  case 110:
			  return "Card blocked";
		  case 111:
			  return "Card lost, take the card";
		  case 112:
			  return "Card stolen, take the card";
		  case 902:
			 return "Communication error";
		  case 903:
			  return "Incorrect message format";
		  case 904:
			  return "The user aborted the transaction";
		  case 905:
			  return "idToken verification failed";
		  case 906:
			  return "Security checks failed";
		  case 907:
			  return "NFC not enabled";
		  case 908:
			  return "idToken verification attempts exceeded \u2192 SoftPOS app needs to be manually reactivated";
		  case 909:
			  return "Invalid merchant data";
		  case 910:
			  return "Hash validation failed( if hash validation is used)";
		  case 911:
			  return "Application update require";
		  default:
			  return "Unknown error " + responseCode + ".";
	  }
	}

	/**
	 * Formats in the device's default time zone with a comma before the milliseconds. Locale.US
	 * keeps the digits ASCII whatever the device language.
	 */
	private String getTimestamp(long dateInMillis) {
		String format = "yyyy-MM-dd HH:mm:ss,SSS";
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
		String stringDate = sdf.format(dateInMillis);
		return stringDate;
	}

	/**
	 * Reuses the cached idToken while fewer than expiresIn seconds have passed since it was
	 * stored. For example, with expiresIn 3600 stored at second 1000, a call at 4599 reuses it and
	 * one at 4600 signs in again. On any failure it prints the stack trace and returns null.
	 */
	private String getToken()
	{
		if (System.currentTimeMillis() / 1000 - token.datetime < token.expiresIn) {
			return token.idToken;
		}
		try {
			SoapCommunicator soap = new SoapCommunicator();
			String responseJsonStr = soap.https(TOKEN_REQUEST_URL, TOKEN_REQUEST_JSON, 10);

			JSONObject response = new JSONObject(responseJsonStr);
			token.idToken = response.getString("idToken");
			token.refreshToken = response.getString("refreshToken");
			token.expiresIn = response.getInt("expiresIn");
			// datetime is written last, so a reply that fails partway never makes the cache look
			// fresh, and the next call signs in again.
			token.datetime = System.currentTimeMillis() / 1000;
			return token.idToken;
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
