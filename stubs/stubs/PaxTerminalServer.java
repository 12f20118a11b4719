// Stand-in (not vendor code) for a PAX card terminal reached over HTTP at the setting nexoUrl, as
// cz.calnora.eet.babisjevul.TerminalPax talks to it: it POSTs {requestId, amount in cents, currency} and reads
// {resultState, errorMessage, cardBrandName, maskedCardNumber, authorizationCode}. A payment is approved ("SUCCESS")
// with the card a test set by approve(); by default it is declined ("DECLINED"). For tries on the JVM:
// com.sun.net.httpserver is not on Android.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

public final class PaxTerminalServer {
  private final HttpServer server;
  private volatile String brand;
  private volatile String maskedPan;
  private volatile long lastAmount;
  private int sequence;

  public PaxTerminalServer() throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  /** The next payments are approved with this card. */
  public void approve(String brand, String maskedPan) {
    this.brand = brand;
    this.maskedPan = maskedPan;
  }

  /** The amount of the last payment request, in cents. */
  public long lastAmount() {
    return lastAmount;
  }

  private void handle(HttpExchange exchange) throws IOException {
    int code = 200;
    String body;
    try (InputStream in = exchange.getRequestBody()) {
      body = pay(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))).toString();
    } catch (Exception e) {
      code = 400;
      body = "Bad request: " + e.getMessage();
    }
    JsonReply.send(exchange, code, body);
  }

  private synchronized JSONObject pay(JSONObject request) throws Exception {
    lastAmount = request.getLong("amount");
    JSONObject answer = new JSONObject().put("requestId", request.getString("requestId"))
        .put("amount", lastAmount).put("currency", request.getString("currency"));
    if (brand == null) {
      return answer.put("resultState", "DECLINED").put("errorMessage", "Card declined");
    }
    sequence++;
    return answer.put("resultState", "SUCCESS").put("cardBrandName", brand).put("maskedCardNumber", maskedPan)
        .put("authorizationCode", String.format(Locale.US, "%06d", sequence));
  }

  public void stop() {
    server.stop(0);
  }

  /** The address to put into nexoUrl. */
  public String getUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/pax";
  }
}
