// Stand-in (not vendor code) for a Cashmatic cash machine's REST API over HTTPS at the setting cashmaticHost, as
// cz.calnora.DeviceCashmatic drives it: user/Login (user and password as set) gives a bearer token every other call
// needs; transaction/StartPayment {amount} and StartWithdrawal {amount} in cents, StartDeposit and StartFloatAll;
// device/ActiveTransaction is polled while the operation runs; transaction/CancelPayment, StopDeposit;
// device/LastTransaction; device/AllLevels. Answers are {code, message, data}. A payment takes the notes and coins a
// test hands in with insert(), one per poll, and ends when they cover the amount, paying the change out of its levels;
// with nothing inserted (the default) it stays unpaid until it is cancelled, which pays back what was inserted. A
// deposit takes them in the same way until it is stopped; a float-all pays out all cash above the float levels. For
// tries on the JVM (com.sun.net.httpserver).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CashmaticServer {
  // denominations in cents, notes first; the counts the machine holds and the float it wants to keep
  private static final int[] VALUES = {5000, 2000, 1000, 500, 200, 100, 50, 20, 10};
  private final int[] levels = {0, 5, 10, 10, 20, 20, 20, 20, 20};
  private final int[] floatLevels = {0, 0, 0, 0, 5, 5, 5, 5, 5};

  private final HttpsServer server;
  private final String user;
  private final String password;
  private final Deque<Integer> toInsert = new ArrayDeque<>();
  private String token;
  private int id;
  private String operation = "idle";
  private int requested;
  private int inserted;
  private int dispensed;
  private int notDispensed;

  public CashmaticServer(KeyStore keyStore, char[] keyPassword, String user, String password) throws Exception {
    this.user = user;
    this.password = password;
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keyStore, keyPassword);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/api/", this::handle);
  }

  /** The customer puts these notes or coins (cents) into the machine, one per poll of the running payment. */
  public synchronized void insert(int... cents) {
    for (int c : cents) {
      toInsert.add(c);
    }
  }

  private void handle(HttpExchange exchange) throws IOException {
    String answer;
    try (InputStream in = exchange.getRequestBody()) {
      String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      JSONObject request = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
      String path = exchange.getRequestURI().getPath();
      answer = answer(path.substring(path.lastIndexOf('/') + 1), request,
          exchange.getRequestHeaders().getFirst("Authorization")).toString();
    } catch (Exception e) {
      answer = "{\"code\": 1, \"message\": \"Bad request\"}";
    }
    JsonReply.send(exchange, 200, answer);
  }

  private synchronized JSONObject answer(String operationName, JSONObject request, String authorization) throws Exception {
    if ("Login".equals(operationName)) {
      if (!user.equals(request.optString("username")) || !password.equals(request.optString("password"))) {
        return error(401, "Invalid user name or password");
      }
      token = UUID.randomUUID().toString();
      return ok(new JSONObject().put("token", token));
    }
    if (token == null || !("Bearer " + token).equals(authorization)) {
      return error(401, "Not authorized");
    }
    switch (operationName) {
      case "StartPayment":
      case "StartWithdrawal":
      case "StartDeposit":
      case "StartFloatAll":
        if (!"idle".equals(operation)) {
          return error(2, "Machine busy");
        }
        id++;
        operation = operationName.equals("StartPayment") ? "payment" : operationName.equals("StartWithdrawal") ? "withdrawal"
            : operationName.equals("StartDeposit") ? "deposit" : "float";
        requested = request.optInt("amount");
        inserted = 0;
        dispensed = 0;
        notDispensed = 0;
        return ok(new JSONObject());
      case "CancelPayment":
        if ("payment".equals(operation)) {
          end(inserted);
        }
        return ok(new JSONObject());
      case "StopDeposit":
        if ("deposit".equals(operation)) {
          operation = "idle";
        }
        return ok(new JSONObject());
      case "ActiveTransaction":
        step();
        return ok(transaction());
      case "LastTransaction":
        return ok(transaction());
      case "AllLevels":
        JSONArray array = new JSONArray();
        for (int i = 0; i < VALUES.length; i++) {
          array.put(new JSONObject().put("value", VALUES[i]).put("level", levels[i]).put("floatLevel", floatLevels[i])
              .put("type", VALUES[i] >= 500 ? "note" : "coin"));
        }
        return new JSONObject().put("code", 0).put("message", "OK").put("data", array);
      default:
        return error(404, "Unknown operation " + operationName);
    }
  }

  private void step() {
    if ("withdrawal".equals(operation)) {
      end(requested);
    } else if ("float".equals(operation)) {
      for (int i = 0; i < VALUES.length; i++) {
        dispensed += Math.max(0, levels[i] - floatLevels[i]) * VALUES[i];
        levels[i] = Math.min(levels[i], floatLevels[i]);
      }
      operation = "idle";
    } else if (("payment".equals(operation) || "deposit".equals(operation)) && !toInsert.isEmpty()) {
      int cents = toInsert.poll();
      inserted += cents;
      for (int i = 0; i < VALUES.length; i++) {
        if (VALUES[i] == cents) {
          levels[i]++;
        }
      }
      if ("payment".equals(operation) && inserted >= requested) {
        end(inserted - requested);
      }
    }
  }

  /** Pays out the amount from the levels, largest first, and ends the operation. */
  private void end(int payOut) {
    int rest = payOut;
    for (int i = 0; i < VALUES.length; i++) {
      while (rest >= VALUES[i] && levels[i] > 0) {
        rest -= VALUES[i];
        levels[i]--;
      }
    }
    dispensed = payOut - rest;
    notDispensed = rest;
    operation = "idle";
  }

  private JSONObject transaction() throws Exception {
    return new JSONObject().put("id", id).put("operation", operation).put("requested", requested)
        .put("inserted", inserted).put("dispensed", dispensed).put("notDispensed", notDispensed);
  }

  private static JSONObject ok(JSONObject data) throws Exception {
    return new JSONObject().put("code", 0).put("message", "OK").put("data", data);
  }

  private static JSONObject error(int code, String message) throws Exception {
    return new JSONObject().put("code", code).put("message", message);
  }

  public void start() {
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  /** The address to put into cashmaticHost. */
  public String getHost() {
    return "127.0.0.1:" + server.getAddress().getPort();
  }
}
