// Stand-in (not vendor code) for the back office (and Pohoda endpoint) at the URL of the setting backofficeUrl, to which
// Backoffice posts each receipt as Pohoda XML with its headers (E-mail, OKP, ReceiptNumber, Status, Authorization...).
// It keeps every well-formed XML document it is posted and answers 201 Created; a body that is not XML gets 400, a
// wrong or missing basic authentication 401, and while it is set unavailable it answers 503 and keeps nothing.
// For tries on the JVM (tests, a desk): com.sun.net.httpserver is not on Android. Run: java stubs.BackofficeServer [port]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public final class BackofficeServer {
  /** One document the back office took: the request headers (first value of each, names in lower case) and the body. */
  public static final class Upload {
    public final Map<String, String> headers;
    public final String body;

    Upload(Map<String, String> headers, String body) {
      this.headers = headers;
      this.body = body;
    }
  }

  private final HttpServer server;
  private final String authorization;
  private final List<Upload> uploads = new ArrayList<>();
  private volatile boolean available = true;

  /** Port 0 takes a free port; a null user means no authentication. */
  public BackofficeServer(int port, String user, String password) throws IOException {
    this.authorization = user == null ? null
        : "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::handle);
  }

  private void handle(HttpExchange exchange) throws IOException {
    byte[] data;
    try (InputStream in = exchange.getRequestBody()) {
      data = in.readAllBytes();
    }
    int code;
    String answer;
    if (!available) {
      code = 503;
      answer = "Service unavailable";
    } else if (!"POST".equals(exchange.getRequestMethod())) {
      code = 405;
      answer = "Method not allowed";
    } else if (authorization != null && !authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
      code = 401;
      answer = "Unauthorized";
    } else if (!isXml(data)) {
      code = 400;
      answer = "Not an XML document";
    } else {
      Map<String, String> headers = new HashMap<>();
      exchange.getRequestHeaders().forEach((name, values) -> headers.put(name.toLowerCase(), values.get(0)));
      synchronized (uploads) {
        uploads.add(new Upload(headers, new String(data, StandardCharsets.UTF_8)));
      }
      code = 201;
      answer = "Created";
    }
    byte[] body = answer.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(code, body.length);
    try (OutputStream os = exchange.getResponseBody()) {
      os.write(body);
    }
  }

  private static boolean isXml(byte[] data) {
    try {
      DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(data));
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /** While false, every request is answered 503 and nothing is kept (an outage). */
  public void setAvailable(boolean available) {
    this.available = available;
  }

  public List<Upload> getUploads() {
    synchronized (uploads) {
      return new ArrayList<>(uploads);
    }
  }

  public void start() {
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  /** The address to put into backofficeUrl. */
  public String getUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/pohoda";
  }

  public static void main(String[] args) throws IOException {
    BackofficeServer server = new BackofficeServer(args.length > 0 ? Integer.parseInt(args[0]) : 8091, null, null);
    server.start();
    System.out.println("Back office at " + server.getUrl());
  }
}
