// Stand-in (not vendor code) for the RenbeZa payment app on the device, reached over HTTP at the setting nexoUrl
// ("http://localhost:port"), as cz.calnora.eet.babisjevul.TerminalRenbeza talks to it: it POSTs a sale
// {requestId, type "sale", amount in cents, currency} to /transaction and reads the transaction (HTTP 200: requestId,
// scheme, partialPan, auditNumber, terminalId, date) or a failure (other HTTP code, {message}). A sale is approved with
// the card a test set by approve(); by default it is declined (402). For tries on the JVM: com.sun.net.httpserver
// is not on Android.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

public final class RenbezaAppServer {
  private final HttpServer server;
  private volatile String scheme;
  private volatile String partialPan;
  private volatile long lastAmount;
  private int sequence;

  public RenbezaAppServer() throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/transaction", this::handle);
    server.start();
  }

  /** The next sales are approved with this card. */
  public void approve(String scheme, String partialPan) {
    this.scheme = scheme;
    this.partialPan = partialPan;
  }

  /** The amount of the last sale, in cents. */
  public long lastAmount() {
    return lastAmount;
  }

  private void handle(HttpExchange exchange) throws IOException {
    int code = 200;
    String body;
    try (InputStream in = exchange.getRequestBody()) {
      JSONObject request = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
      JSONObject answer = sale(request);
      if (answer == null) {
        code = 402;
        answer = new JSONObject().put("message", "Card declined");
      }
      body = answer.toString();
    } catch (Exception e) {
      code = 400;
      body = "{\"message\": " + JSONObject.quote("Bad request: " + e.getMessage()) + "}";
    }
    JsonReply.send(exchange, code, body);
  }

  /** The approved transaction, or null when declined. */
  private synchronized JSONObject sale(JSONObject request) throws Exception {
    if (!"sale".equals(request.getString("type"))) {
      throw new IllegalArgumentException("unknown type " + request.getString("type"));
    }
    lastAmount = request.getLong("amount");
    if (scheme == null) {
      return null;
    }
    sequence++;
    return new JSONObject().put("requestId", request.getString("requestId")).put("scheme", scheme)
        .put("partialPan", partialPan).put("auditNumber", String.format(Locale.US, "%06d", sequence))
        .put("terminalId", "RZ000001").put("date", System.currentTimeMillis());
  }

  public void stop() {
    server.stop(0);
  }

  /** The address to put into nexoUrl: the app on this device, named localhost as the register expects. */
  public String getUrl() {
    return "http://localhost:" + server.getAddress().getPort();
  }
}
