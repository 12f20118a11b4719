/*
 * Drives a Cashmatic cash machine over its HTTPS JSON API for one cash action at a time.
 * processAction logs in for a bearer token, starts the chosen transaction, polls the active
 * transaction every 200 ms and reports each state to the listener, then reads the last transaction
 * and the denomination levels. Any failed call or bad reply throws. stopAction only sets a flag,
 * which the polling loop turns into a cancel or stop request. Every request goes through
 * commAndCheckResult, and decodeResponse turns replies into Result objects.
 */
package cz.calnora;

import cz.calnora.eet.babisjevul.DataHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceCashmatic {
    public static int ACTION_PAYMENT = 0;
    public static int ACTION_DEPOSIT = 1;
    public static int ACTION_WITHDRAW = 2;

    /**
     * Set by stopAction and consumed by the polling loop in processAction, so it is meant to be
     * set while processAction runs.
     */
    boolean isStopped;
    SoapCommunicator comm;
    /**
     * Latest decoded reply, also readable through getResult while processAction is still polling.
     */
    Result result;
    ResultListener resultListener;

    public interface ResultListener {
        void onResult(Result result);
    }

    public DeviceCashmatic() {
    }

    public Result processAction(int action, int cents, String ip, String userName, String password, ResultListener resultListener) throws Exception {
        this.resultListener = resultListener;
        comm = new SoapCommunicator();

        String url = "https://" + ip + "/api/user/Login";
        String data = "{  \"username\": \"" + userName + "\",  \"password\": \"" + password + "\"}";
        // The login reply's data carries the token that every later request sends as a bearer
        // token.
        result = commAndCheckResult(comm, url, null, data);
        String token = result.data.token;

        String actionUrl = null;
        String actionData;

        // Chooses the start request: withdraw empties the float, deposit starts accepting cash,
        // and any other code besides payment starts nothing and goes straight to polling.
        if (action == ACTION_WITHDRAW) {
            actionUrl = "https://" + ip + "/api/transaction/StartFloatAll";
            actionData = "{}";
            commAndCheckResult(comm, actionUrl, token, actionData);

        } else if (action == ACTION_DEPOSIT) {
            actionUrl = "https://" + ip + "/api/transaction/StartDeposit";
            actionData = "{}";
            commAndCheckResult(comm, actionUrl, token, actionData);

        } else if (action == ACTION_PAYMENT) {
            // Positive cents start a payment; zero or negative start a withdrawal of the negated
            // amount, e.g. -250 sends amount 250.
            if (cents > 0) {
                actionUrl = "https://" + ip + "/api/transaction/StartPayment";
                actionData = "{  \"amount\": " + cents + ",  \"queueAllowed\": true}";
                commAndCheckResult(comm, actionUrl, token, actionData);
            } else {
                actionUrl = "https://" + ip + "/api/transaction/StartWithdrawal";
                actionData = "{  \"amount\": " + -cents + "}";
                commAndCheckResult(comm, actionUrl, token, actionData);
            }
        }

        String urlActiveTransaction = "https://" + ip + "/api/device/ActiveTransaction";
        String dataTrx = "{}";

        // Keeps polling while the active operation is one of the four names; any other value,
        // including the empty string optString gives when the key is missing, ends the loop.
        while (true) {
            Utils.sleep(200);
            result = commAndCheckResult(comm, urlActiveTransaction, token, dataTrx);
            String operation = result.data.operation;
            if ("float".equals(operation) || "deposit".equals(operation) || "payment".equals(operation) || "withdrawal".equals(operation)) {

                if (resultListener != null) {
                    resultListener.onResult(result);
                }

                if (isStopped) {
                    // The flag is cleared before the request, so one stopAction sends one cancel.
                    // A payment, including the withdrawal branch, is cancelled, a deposit is
                    // stopped, and a withdraw action just clears the flag.
                    isStopped = false;
                    if (action == ACTION_PAYMENT) {
                        actionUrl = "https://" + ip + "/api/transaction/CancelPayment";
                        actionData = "{}";
                        commAndCheckResult(comm, actionUrl, token, actionData);
                    } else if (action == ACTION_DEPOSIT) {
                        actionUrl = "https://" + ip + "/api/transaction/StopDeposit";
                        actionData = "{}";
                        commAndCheckResult(comm, actionUrl, token, actionData);
                    }
                }

            } else {
                break;
            }
        }

        // No transaction is active any more, read the result of the last one.
        String urlLastTransaction = "https://" + ip + "/api/device/LastTransaction";
        String dataLastTrx = "{}";
        Result resultLastTransaction = commAndCheckResult(comm, urlLastTransaction, token, dataLastTrx);

        if (resultListener != null) {
            resultListener.onResult(resultLastTransaction);
        }

        result = resultLastTransaction;
        // The listener has already seen this last transaction before the shortfall exception is
        // thrown, and getResult returns it.
        if (result.data.notDispensed > 0) {
            throw new IllegalStateException("No full refund!");
        }

        String urlLevels = "https://" + ip + "/api/device/AllLevels";
        String dataLev = "{}";
        Result resultLevels = commAndCheckResult(comm, urlLevels, token, dataLev);

        // May throw even though the transaction has already completed, when some denomination is
        // below its float level.
        checkFloat(resultLevels);

        return result;
    }

    public void stopAction() {
        isStopped = true;
    }

    public Result getResult() {
        return result;
    }

    private Result commAndCheckResult(SoapCommunicator comm, String url, String token, String data) throws Exception {
        // The operation name is the last path segment, e.g. ".../api/transaction/StartPayment"
        // gives "StartPayment", used only in error messages.
        int slash = url.lastIndexOf('/');
        String operationNA = url.substring(slash + 1);

        Map<String, String> requestProperties = null;
        if (token != null) {
            requestProperties = new HashMap<>();
            requestProperties.put("Authorization", "Bearer " + token);
        }

        // Longer timeout for withdrawal requests.
        int timeoutSec = url.contains("Withdrawal") ? 60 : 5;
        int code = comm.https(url, requestProperties, data, timeoutSec);

        // Any non-200 status throws; a 200 reply throws too when it cannot be decoded or its code
        // is nonzero.
        if (code == 200) {
            String strResult = comm.getResponseData();
            Result result = decodeResponse(strResult);
            if (result == null) {
                throw new Exception("Operation '" + operationNA + "' failed, Cashmatic returns unknown response: " + strResult);
            }
            if (result.code != 0) {
                throw new Exception("Operation '" + operationNA + "' failed, Cashmatic returns error " + result.code + " : " + result.message);
            }

            return result;
        } else {
            throw new Exception("Operation '" + operationNA + "' failed, https response is" + code + ".");
        }
    }

    /**
     * Filled by decodeResponse, where data is always created even when the reply has none.
     */
    public static class Result {
        public int code;
        public String message;
        public Data data;

        public static class Data {
            public String token;
            public int id;
            public String operation;
            public int requested;
            public int inserted;
            public int dispensed;
            public int notDispensed;
            public Level[] level;

            /**
             * One denomination: value in cents (checkFloat divides by 100), level is the current
             * count and floatLevel the target count.
             */
            public static class Level {
                int value;
                int level;
                int floatLevel;
                String type;
            }
        }
    }

    public Result decodeResponse(String strResult) {
        try {
            Result result = new Result();
            result.data = new Result.Data();
            // A reply not starting with '{' is treated as JSON wrapped in a string: escaped quotes
            // are unescaped, then the first character and the last two are dropped. An empty reply
            // throws here and yields null.
            if (strResult.charAt(0) != '{') {
                strResult = strResult.replaceAll("\\\\\"", "\"");
                strResult = strResult.substring(1, strResult.length() - 2);
            }

            JSONObject root = new JSONObject(strResult);
            result.code = root.getInt("code");
            result.message = root.getString("message");

            // data may be an object or an array; optJSONObject returns null for an array and
            // optJSONArray null for an object, so only one branch fills fields.
            JSONObject jsonData = root.optJSONObject("data");
            if (jsonData != null) {
                result.data.token = jsonData.optString("token");
                result.data.id = jsonData.optInt("id");
                result.data.operation = jsonData.optString("operation");
                result.data.requested = jsonData.optInt("requested");
                result.data.inserted = jsonData.optInt("inserted");
                result.data.dispensed = jsonData.optInt("dispensed");
                result.data.notDispensed = jsonData.optInt("notDispensed");
            }

            JSONArray jsonArray = root.optJSONArray("data");
            if (jsonArray != null) {
                result.data.level = new Result.Data.Level[jsonArray.length()];

                for (int i = 0; i < jsonArray.length(); i++) {
                    Result.Data.Level level = new Result.Data.Level();
                    JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                    // Every level entry needs all four keys; a missing one throws, so the whole
                    // reply decodes to null and the caller reports an unknown response.
                    level.value = jsonObject.getInt("value");
                    level.level = jsonObject.getInt("level");
                    level.floatLevel = jsonObject.getInt("floatLevel");
                    level.type = jsonObject.getString("type");
                    result.data.level[i] = level;
                }
            }

            return result;

        } catch (Exception e) {
            // Any parse error gives null rather than an exception, and commAndCheckResult turns
            // that into its own error.
            return null;
        }
    }

    private void checkFloat(Result result) throws IllegalStateException {
        StringBuilder sb = new StringBuilder();
        // Lists each denomination whose level is below floatLevel, e.g. value 200, level 3,
        // floatLevel 10 adds a line with the normalized price of 2.0, then ": 3 / 10".
        for (Result.Data.Level level : result.data.level) {
            if (level.level < level.floatLevel) {
                // One symbol for type "coin", another for every other type.
                String smb = "coin".equals(level.type) ? "\uD83E\uDE99" : "\uD83D\uDCB6";
                sb.append(smb);
                sb.append(" ");
                sb.append(DataHelper.normalizePrice(level.value / 100f));
                sb.append(": ");
                sb.append(level.level);
                sb.append(" / ");
                sb.append(level.floatLevel);
                sb.append("\n");
            }
        }

        if (sb.length() > 0) {
            // All short denominations are reported together in one exception message.
            throw new IllegalStateException("Insufficient level:\n" + sb);
        }
    }
}
