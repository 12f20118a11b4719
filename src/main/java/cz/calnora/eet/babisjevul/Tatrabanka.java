/*
 * Talks to a bank's account API and turns its JSON replies into small holder objects. commAPI adds
 * a path to API_URL and sends the bearer token from getToken. comm fetches a complete URL without
 * extra headers. Both return the body as one string, even for error statuses. That string can go
 * to checkError, which throws when it is an error object, and then to getAccounts or
 * getTransactions to pull out the fields the app uses. getToken reads the saved token JSON from
 * States under KEY_TOKENS.
 */
package cz.calnora.eet.babisjevul;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tatrabanka {
	public static final String EKASA_URL = "https://app-vendor.example/eet/tatrabanka.php";
	/**
	 * commAPI joins this base and urlPart with nothing in between, so urlPart must begin with the
	 * path separator, e.g. "/accounts".
	 */
	public static final String API_URL = "https://api.tatrabanka.sk/premium/sandbox/v3";

	public static final String KEY_ACCOUNT_ID = "tatrabankaAccountId";
	/**
	 * Key under which getToken looks up the stored token JSON, which must be an object holding an
	 * access_token string.
	 */
	public static final String KEY_TOKENS = "tatrabankaTokens";

	/**
	 * Expects a root object with an accounts array. Each element must carry string displayName and
	 * accountId; if one is missing, JSONException aborts the whole call, so no partial list is
	 * returned. An empty array gives an empty list, in array order.
	 */
	public static List<AccountInfo> getAccounts(final String json) throws JSONException {
		final List<AccountInfo> ret = new ArrayList<AccountInfo>();
		final JSONObject root = new JSONObject(json);
		final JSONArray accounts = root.getJSONArray("accounts");
		for (int i=0; i<accounts.length(); ++i) {
			JSONObject item = accounts.getJSONObject(i);
			final AccountInfo info = new AccountInfo();
			info.displayName = item.getString("displayName");
			info.accountId = item.getString("accountId");
			ret.add(info);
		}

		return ret;
	}

	/**
	 * Same pattern for a root transactions array: bookingDate comes from each element, and amount
	 * and currency come from its nested transactionAmount object. Every element needs all three or
	 * the parse throws. Other fields, such as the account block, are ignored.
	 */
	public static List<TransactionInfo> getTransactions(final String json) throws JSONException {
		final List<TransactionInfo> ret = new ArrayList<TransactionInfo>();
		final JSONObject root = new JSONObject(json);
		final JSONArray accounts = root.getJSONArray("transactions");
		for (int i=0; i<accounts.length(); ++i) {
			JSONObject item = accounts.getJSONObject(i);
			final TransactionInfo info = new TransactionInfo();
			info.bookingDate = item.getString("bookingDate");
			// The amount stays text and is never turned into a number, so nothing is rounded here.
			info.amount = item.getJSONObject("transactionAmount").getString("amount");
			info.currency = item.getJSONObject("transactionAmount").getString("currency");
			ret.add(info);
		}

		return ret;
	}

	/**
	 * Performs a GET on API_URL + urlPart and returns the whole body. Each call sends a fresh
	 * random int as X-Request-ID (it can be negative) and the token as a Bearer Authorization
	 * header. Network and stream failures propagate as exceptions.
	 */
	public String commAPI(final String access_token, final String urlPart) throws Exception {
		String requestID = String.valueOf(new Random().nextInt());

		URL url = new URL(API_URL + urlPart);
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		con.setRequestMethod("GET");
		con.setRequestProperty("X-Request-ID", requestID);
		con.setRequestProperty("Authorization", "Bearer " + access_token);

		BufferedReader in = null;
		// getResponseCode sends the request. Statuses 200 through 300 read the normal stream; any
		// other status reads the error stream. An error body is therefore returned as text for
		// checkError, instead of getInputStream throwing.
		if (con.getResponseCode() >= 200 && con.getResponseCode() <= 300) {
			in = new BufferedReader(new InputStreamReader(con.getInputStream()));
		} else {
			in = new BufferedReader(new InputStreamReader(con.getErrorStream()));
		}
		String inputLine;
		StringBuilder response = new StringBuilder();

		// readLine strips line breaks, so the lines are joined without separators.
		while ((inputLine = in.readLine()) != null) {
			response.append(inputLine);
		}
		in.close();
		con.disconnect();
		return response.toString();
	}

	/**
	 * GET with HttpURLConnection's default method on a complete URL, with no headers; status
	 * handling and body reading match commAPI.
	 */
	public String comm(final String urlStr) throws Exception {
		URL url = new URL(urlStr);
		HttpURLConnection con = (HttpURLConnection) url.openConnection();

		BufferedReader in = null;
		if (con.getResponseCode() >= 200 && con.getResponseCode() <= 300) {
			in = new BufferedReader(new InputStreamReader(con.getInputStream()));
		} else {
			in = new BufferedReader(new InputStreamReader(con.getErrorStream()));
		}
		String inputLine;
		StringBuilder response = new StringBuilder();

		while ((inputLine = in.readLine()) != null) {
			response.append(inputLine);
		}
		in.close();
		con.disconnect();
		return response.toString();
	}

	/**
	 * Canned reply in the shape getTransactions parses: a transactions array whose elements hold
	 * bookingDate and a transactionAmount object, plus fields the parser ignores.
	 */
	static String testdataTransactions = "{\n" +
		"   \"account\": \n" +
		"  {\n" +
		"     \"iban\": \"SK3711000000007417228416\",\n" +
		"     \"currency\": \"EUR\" \n" +
		"  },\n" +
		"   \"transactions\": [ \n" +
		"    {\n" +
		"       \"transactionId\": \"164540160012602\",\n" +
		"       \"originalTransactionId\": \"164540160012602\",\n" +
		"       \"transactionState\": \"BOOKED\",\n" +
		"       \"endToEndId\": \"Za obed\",\n" +
		"       \"bookingDate\": \"2022-02-21\",\n" +
		"       \"valueDate\": \"2022-02-21\",\n" +
		"       \"transactionAmount\": \n" +
		"      {\n" +
		"         \"amount\": -39.43,\n" +
		"         \"currency\": \"EUR\" \n" +
		"      },\n" +
		"       \"creditorName\": \"Alice\",\n" +
		"       \"creditorAccount\": \n" +
		"      {\n" +
		"         \"iban\": \"SK6911000000008991762298\",\n" +
		"         \"currency\": \"EUR\" \n" +
		"      },\n" +
		"       \"creditorAgent\": \"TATRSKBXXXX\",\n" +
		"       \"debtorName\": \"J\u00e1n Nov\u00e1k\",\n" +
		"       \"debtorAccount\": \n" +
		"      {\n" +
		"         \"iban\": \"SK3711000000007417228416\",\n" +
		"         \"currency\": \"EUR\" \n" +
		"      },\n" +
		"       \"debtorAgent\": \"TATRSKBXXXX\",\n" +
		"       \"remittanceInformationUnstructured\": \"Za obed\",\n" +
		"       \"additionalInformation\": \"CSO 1100/000000-8991762298\",\n" +
		"       \"bankTransactionCode\": \"XTND-NTAV-NTAV\",\n" +
		"       \"isReversal\": false \n" +
		"    },\n" +
		"     \n" +
		"    {\n" +
		"       \"transactionId\": \"164540160060960\",\n" +
		"       \"originalTransactionId\": \"164540160060960\",\n" +
		"       \"transactionState\": \"BOOKED\",\n" +
		"       \"endToEndId\": \"/VS0069358552/SS7177456132/KS0558\",\n" +
		"       \"variableSymbol\": \"0069358552\",\n" +
		"       \"constantSymbol\": \"0558\",\n" +
		"       \"specificSymbol\": \"7177456132\",\n" +
		"       \"bookingDate\": \"2022-02-21\",\n" +
		"       \"valueDate\": \"2022-02-21\",\n" +
		"       \"transactionAmount\": \n" +
		"      {\n" +
		"         \"amount\": -62.52,\n" +
		"         \"currency\": \"EUR\" \n" +
		"      },\n" +
		"       \"creditorName\": \"Sandox provider 2\",\n" +
		"       \"creditorAccount\": \n" +
		"      {\n" +
		"         \"iban\": \"SK1111000000009710301706\",\n" +
		"         \"currency\": \"EUR\" \n" +
		"      },\n" +
		"       \"creditorAgent\": \"TATRSKBXXXX\",\n" +
		"       \"debtorName\": \"J\u00e1n Nov\u00e1k\",\n" +
		"       \"debtorAccount\": \n" +
		"      {\n" +
		"         \"iban\": \"SK3711000000007417228416\",\n" +
		"         \"currency\": \"EUR\" \n" +
		"      },\n" +
		"       \"debtorAgent\": \"TATRSKBXXXX\",\n" +
		"       \"remittanceInformationUnstructured\": \"Sample provider 03\",\n" +
		"       \"additionalInformation\": \"CSO 1100/000000-9710301706\",\n" +
		"       \"bankTransactionCode\": \"XTND-NTAV-NTAV\",\n" +
		"       \"isReversal\": false \n" +
		"    } \n" +
		"  ],\n" +
		"   \"_links\": \n" +
		"  {\n" +
		"     \"account\": \n" +
		"    {\n" +
		"       \"href\": \"https://api.tatrabanka.sk/premium/sandbox/v3/accounts/5a16a134-31af-4437-a3b0-34a67f26fe1f\" \n" +
		"    } \n" +
		"  } \n" +
		"}";

	/**
	 * Canned reply in the shape getAccounts parses; only displayName and accountId of each element
	 * are read, and balances and links are ignored.
	 */
	static String testdataAccount = "{\n" +
		"   \"accounts\": [ \n" +
		"    {\n" +
		"       \"cashAccountType\": \"CACC\",\n" +
		"       \"bankCode\": \"TBSK\",\n" +
		"       \"product\": \"Tatra Business Premium\",\n" +
		"       \"accountReference\": \n" +
		"      {\n" +
		"         \"iban\": \"SK1911000000001913888635\",\n" +
		"         \"currency\": \"EUR\" \n" +
		"      },\n" +
		"       \"_links\": \n" +
		"      {\n" +
		"         \"transactions\": \n" +
		"        {\n" +
		"           \"href\": \"https://api.tatrabanka.sk/premium/sandbox/v3/accounts/e0b533a1-7a5b-4411-8230-04e09d86ec06/transactions\" \n" +
		"        } \n" +
		"      },\n" +
		"       \"displayName\": \"Ve\u013ek\u00e1 z\u00e1sielka s.r.o. - 1\",\n" +
		"       \"usage\": \"ORGA\",\n" +
		"       \"bankName\": \"Tatra banka\",\n" +
		"       \"consentExpirationDate\": \"2022-03-13T10:09:40.686+01:00\",\n" +
		"       \"dateUpdated\": \"2022-02-21T10:09:40.686+01:00\",\n" +
		"       \"accountId\": \"e0b533a1-7a5b-4411-8230-04e09d86ec06\",\n" +
		"       \"balances\": [ \n" +
		"        {\n" +
		"           \"balanceAmount\": \n" +
		"          {\n" +
		"             \"currency\": \"EUR\",\n" +
		"             \"amount\": 25000.2 \n" +
		"          },\n" +
		"           \"balanceType\": \"interimAvailable\",\n" +
		"           \"referenceDate\": \"2022-02-21T20:16:00+01:00\" \n" +
		"        },\n" +
		"         \n" +
		"        {\n" +
		"           \"balanceAmount\": \n" +
		"          {\n" +
		"             \"currency\": \"EUR\",\n" +
		"             \"amount\": 25000.2 \n" +
		"          },\n" +
		"           \"balanceType\": \"interimBooked\",\n" +
		"           \"referenceDate\": \"2022-02-21T20:16:00+01:00\" \n" +
		"        },\n" +
		"         \n" +
		"        {\n" +
		"           \"balanceAmount\": \n" +
		"          {\n" +
		"             \"currency\": \"EUR\",\n" +
		"             \"amount\": 25000.2 \n" +
		"          },\n" +
		"           \"balanceType\": \"closingBooked\" \n" +
		"        } \n" +
		"      ],\n" +
		"       \"name\": \"Ve\u013ek\u00e1 z\u00e1sielka s.r.o. - 1\",\n" +
		"       \"bic\": \"TATRSKBXXXX\",\n" +
		"       \"status\": \"enabled\" \n" +
		"    },\n" +
		"     \n" +
		"    {\n" +
		"       \"cashAccountType\": \"CACC\",\n" +
		"       \"bankCode\": \"TBSK\",\n" +
		"       \"product\": \"Tatra Business\",\n" +
		"       \"accountReference\": \n" +
		"      {\n" +
		"         \"iban\": \"SK4011000000004145138420\",\n" +
		"         \"currency\": \"EUR\" \n" +
		"      },\n" +
		"       \"_links\": \n" +
		"      {\n" +
		"         \"transactions\": \n" +
		"        {\n" +
		"           \"href\": \"https://api.tatrabanka.sk/premium/sandbox/v3/accounts/88bf5c91-37e1-4bf1-a583-a422a7bc37ab/transactions\" \n" +
		"        } \n" +
		"      },\n" +
		"       \"displayName\": \"Ve\u013ek\u00e1 z\u00e1sielka s.r.o. - 2\",\n" +
		"       \"usage\": \"ORGA\",\n" +
		"       \"bankName\": \"Tatra banka\",\n" +
		"       \"consentExpirationDate\": \"2022-03-13T10:09:40.687+01:00\",\n" +
		"       \"dateUpdated\": \"2022-02-21T10:09:40.687+01:00\",\n" +
		"       \"accountId\": \"88bf5c91-37e1-4bf1-a583-a422a7bc37ab\",\n" +
		"       \"balances\": [ \n" +
		"        {\n" +
		"           \"balanceAmount\": \n" +
		"          {\n" +
		"             \"currency\": \"EUR\",\n" +
		"             \"amount\": 18000.2 \n" +
		"          },\n" +
		"           \"balanceType\": \"interimAvailable\",\n" +
		"           \"referenceDate\": \"2022-02-18T20:16:00+01:00\" \n" +
		"        },\n" +
		"         \n" +
		"        {\n" +
		"           \"balanceAmount\": \n" +
		"          {\n" +
		"             \"currency\": \"EUR\",\n" +
		"             \"amount\": 18000.2 \n" +
		"          },\n" +
		"           \"balanceType\": \"interimBooked\",\n" +
		"           \"referenceDate\": \"2022-02-18T20:16:00+01:00\" \n" +
		"        },\n" +
		"         \n" +
		"        {\n" +
		"           \"balanceAmount\": \n" +
		"          {\n" +
		"             \"currency\": \"EUR\",\n" +
		"             \"amount\": 18000.2 \n" +
		"          },\n" +
		"           \"balanceType\": \"closingBooked\" \n" +
		"        } \n" +
		"      ],\n" +
		"       \"name\": \"Ve\u013ek\u00e1 z\u00e1sielka s.r.o. - 2\",\n" +
		"       \"bic\": \"TATRSKBXXXX\",\n" +
		"       \"status\": \"enabled\" \n" +
		"    } \n" +
		"  ] \n" +
		"}";

	/**
	 * Throws when the body is an object with both errorCode and errorDescription strings, putting
	 * both into the message; otherwise it returns normally. The thrown Exception is not a
	 * JSONException, so it escapes the catch. Example: {"errorCode":"X","errorDescription":"Y"}
	 * throws, while an accounts body, a JSON array or an object lacking errorDescription returns
	 * silently.
	 */
	public static void checkError(final String json) throws Exception {
		try {
			JSONObject error = new JSONObject(json);
			String errorCode = error.getString("errorCode");
			String errorDescription = error.getString("errorDescription");
			throw new Exception("Tatrabanka API Error '" + errorCode + "' : " + errorDescription);
		} catch (JSONException e) {
			// not error response in parseable format
		}
	}

	/**
	 * Returns access_token from the token JSON stored under KEY_TOKENS. No stored value gives a
	 * log-in exception. Unparseable text or a missing access_token gives a format exception whose
	 * message includes the stored text. The original cause is not chained.
	 */
	public static String getToken(final Context context) throws Exception {
		final String tokens = States.getString(context, KEY_TOKENS);
		if (tokens == null) {
			throw new Exception("Missing token, please log in.");
		}
		try {
			final JSONObject root = new JSONObject(tokens);
			return root.getString("access_token");
		} catch (Exception e) {
			throw new Exception("Wrong format of token data: " + tokens);
		}
	}

	/**
	 * Holder for one accounts element, filled only by getAccounts; its fields are package-private.
	 */
	static class AccountInfo {
		String displayName;
		String accountId;
	}

	/**
	 * Holder for one transaction; bookingDate and amount are kept as the raw strings from the
	 * reply.
	 */
	static class TransactionInfo {
		String bookingDate;
		String amount;
		String currency;
	}
}
