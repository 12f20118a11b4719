// Stand-in support (not part of any vendor SDK): the JSON answer of the HTTP stand-ins in stubs/ (card terminals,
// payment app, cash machine). For tries on the JVM: com.sun.net.httpserver is not on Android.
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

final class JsonReply {
  private JsonReply() {}

  /** Answers the exchange with this status and body as UTF-8 JSON. */
  static void send(HttpExchange exchange, int code, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    exchange.sendResponseHeaders(code, bytes.length);
    try (OutputStream os = exchange.getResponseBody()) {
      os.write(bytes);
    }
  }
}
