// Stand-in (not vendor code) for a Nexo card terminal reached over the network at the setting nexoUrl: Nexo.http
// POSTs a SaleToPOIRequest (JSON, basic auth) and reads the SaleToPOIResponse. A Payment request is answered for the
// amount, currency and sale transaction ID it carries: approved ("Success", with the card brand and masked PAN a test
// set by approve()) or, by default, declined ("Failure" with the text of decline()). A Diagnosis request answers
// "Success" while the server runs. For tries on the JVM: com.sun.net.httpserver is not on Android.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

public final class NexoTerminalServer {
  private final HttpServer server;
  private volatile String brand;
  private volatile String maskedPan;
  private volatile String declineText = "Card declined";
  private volatile String lastAmount;
  private int sequence;

  public NexoTerminalServer() throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", this::handle);
  }

  /** The next payments are approved with this card. */
  public void approve(String brand, String maskedPan) {
    this.brand = brand;
    this.maskedPan = maskedPan;
  }

  /** The next payments are declined with this text (the default). */
  public void decline(String text) {
    brand = null;
    declineText = text;
  }

  /** The RequestedAmount of the last payment request, as sent. */
  public String lastAmount() {
    return lastAmount;
  }

  private void handle(HttpExchange exchange) throws IOException {
    int code = 200;
    String body;
    try (InputStream in = exchange.getRequestBody()) {
      JSONObject request = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
          .getJSONObject("SaleToPOIRequest");
      JSONObject header = request.getJSONObject("MessageHeader");
      header.put("MessageType", "Response");
      JSONObject response = new JSONObject().put("MessageHeader", header);
      if (request.has("PaymentRequest")) {
        response.put("PaymentResponse", pay(request.getJSONObject("PaymentRequest"), header));
      } else if (request.has("DiagnosisRequest")) {
        response.put("DiagnosisResponse", new JSONObject().put("Response", new JSONObject().put("Result", "Success")));
      } else {
        code = 400;
      }
      body = code == 200 ? new JSONObject().put("SaleToPOIResponse", response).toString() : "Unknown request";
    } catch (Exception e) {
      code = 400;
      body = "Bad request: " + e.getMessage();
    }
    JsonReply.send(exchange, code, body);
  }

  private synchronized JSONObject pay(JSONObject request, JSONObject header) throws Exception {
    JSONObject amounts = request.getJSONObject("PaymentTransaction").getJSONObject("AmountsReq");
    lastAmount = amounts.get("RequestedAmount").toString();
    JSONObject payment = new JSONObject().put("SaleData", request.getJSONObject("SaleData"));
    if (brand == null) {
      payment.put("Response", new JSONObject().put("Result", "Failure").put("ErrorCondition", "Refusal")
          .put("AdditionalResponse", declineText));
      return payment;
    }
    sequence++;
    payment.put("Response", new JSONObject().put("Result", "Success").put("AdditionalResponse", ""));
    payment.put("PaymentResult", new JSONObject()
        .put("PaymentType", request.getJSONObject("PaymentData").getString("PaymentType"))
        .put("AmountsResp", new JSONObject().put("Currency", amounts.getString("Currency"))
            .put("AuthorizedAmount", amounts.get("RequestedAmount")))
        .put("PaymentInstrumentData", new JSONObject().put("CardData", new JSONObject().put("MaskedPan", maskedPan)))
        .put("ProprietaryTags", new JSONObject().put("Brand", brand)
            .put("AuthorizationCode", String.format(Locale.US, "%06d", sequence))
            .put("SequenceNumber", String.valueOf(sequence)).put("TerminalId", header.getString("POIID"))));
    return payment;
  }

  public void start() {
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  /** The address to put into nexoUrl. */
  public String getUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/nexo";
  }
}
