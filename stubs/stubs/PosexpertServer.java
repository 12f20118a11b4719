// Stand-in (not vendor code) for the PosExpert back office that hands out the wares list as JSON at the URL of the
// setting urlWaresPosexpert (read by DialogFragmentDownload). It serves the JSON file given to it at every path, by
// GET, and asks for HTTP basic authentication only when it was given a user. For tries on the JVM (tests, a desk):
// com.sun.net.httpserver is not on Android. Run: java stubs.PosexpertServer wares.json [port [user password]]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

public final class PosexpertServer {
  private final HttpServer server;
  private final Path jsonFile;
  private final String authorization;

  /** Port 0 takes a free port; a null user means no authentication. */
  public PosexpertServer(Path jsonFile, int port, String user, String password) throws IOException {
    this.jsonFile = jsonFile;
    this.authorization = user == null ? null
        : "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::handle);
  }

  private void handle(HttpExchange exchange) throws IOException {
    int code;
    byte[] body;
    if (!"GET".equals(exchange.getRequestMethod())) {
      code = 405;
      body = "Method not allowed".getBytes(StandardCharsets.UTF_8);
    } else if (authorization != null && !authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
      code = 401;
      body = "Unauthorized".getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"wares\"");
    } else {
      code = 200;
      body = Files.readAllBytes(jsonFile);
      exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    }
    exchange.sendResponseHeaders(code, body.length);
    try (OutputStream os = exchange.getResponseBody()) {
      os.write(body);
    }
  }

  public void start() {
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  /** The address to put into urlWaresPosexpert. */
  public String getUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/wares";
  }

  public static void main(String[] args) throws IOException {
    PosexpertServer server = new PosexpertServer(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8090,
        args.length > 3 ? args[2] : null, args.length > 3 ? args[3] : null);
    server.start();
    System.out.println("Serving " + args[0] + " at " + server.getUrl());
  }
}
