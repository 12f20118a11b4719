package cz.calnora.eet.babisjevul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The REST API server switched on from its screen, and a register in API-client mode sending to it. */
@RunWith(RobolectricTestRunner.class)
public class IntegrationTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * One worker thread for HTTP requests keeps the test thread free to idle the main looper;
   * tearDown uses shutdownNow so a hanging request does not outlive the test.
   */
  private final ExecutorService client = Executors.newSingleThreadExecutor();
  /**
   * Set by startServerFromItsScreen; service stays null in a test that never starts the server,
   * which is why tearDown checks it before destroying.
   */
  private ActivityHttpServer screen;
  private ServiceController<HttpServerService> service;

  @Before
  public void setUp() throws Exception {
    Fiscal.setUp();
  }

  @After
  public void tearDown() {
    if (service != null) {
      service.destroy();
    }
    client.shutdownNow();
    Fiscal.tearDown();
  }

  @Test
  public void jsonReceiptPostedToTheServerIsIssuedAndAnsweredWithItsNumber() throws Exception {
    startServerFromItsScreen();
    int issuedBefore = Fiscal.server.receiptIds().size();

    // paid_by_0 is the item total, 0.10 + 1.50 = 1.60, which is checked against the stored sum
    // below.
    String[] answer = call("127.0.0.1", "POST", "/ekasa/v1/receipt",
        "{\"type\":0,\"paid_by_0\":1.60,\"items\":[{\"name\":\"Rohlik\",\"amount\":1,\"price\":0.10,\"vat\":20},"
            + "{\"name\":\"Chlieb\",\"amount\":1,\"price\":1.50,\"vat\":20}]}");

    // The body is the failure message, so a refused request shows the server's answer.
    assertEquals(answer[1], "201", answer[0]);
    // The newest row in the database is taken as the receipt the API issued; its number and id
    // must both appear as tags in the answer.
    Receipt issued = new EetDb().getLastReceipt(app);
    assertEquals(issuedBefore + 1, Fiscal.server.receiptIds().size());
    assertEquals(Fiscal.server.receiptIds().get(issuedBefore), issued.getReceiptId());
    assertTrue(answer[1], answer[1].contains("<receiptNumber>" + issued.getNumber() + "</receiptNumber>"));
    assertTrue(answer[1], answer[1].contains("<receiptId>" + issued.getReceiptId() + "</receiptId>"));
    assertEquals(1.60, issued.getSum(), 0.001);
    // messages() idles the looper first so the screen's log has caught up with the request.
    assertTrue(messages().contains("127.0.0.1 POST /ekasa/v1/receipt -> 201 Created"));
  }

  @Test
  public void waresAreServedToTheFirstAddressAndRefusedToOneBeyondTheLicence() throws Exception {
    EetDb db = new EetDb();
    // Two wares stored before the server starts, so the wares endpoint has something to list.
    db.insertItem(app, new Item(2, 0, 0, "Rohlik", 0.10, 20, ""));
    db.insertItem(app, new Item(2, 0, 0, "Chlieb", 1.50, 20, ""));
    startServerFromItsScreen();

    String[] wares = call("127.0.0.1", "GET", "/ekasa/v1/wares", null);
    assertEquals("200", wares[0]);
    assertTrue(wares[1], wares[1].contains("\"Rohlik\"") && wares[1].contains("\"Chlieb\""));
    // After the first request the stored allowed list holds exactly that caller's address.
    assertEquals("127.0.0.1", Configuration.getApiAllowedIPs(app));

    // level 0 allows one address: a request the server takes from a second address is one too many (NanoHTTPD
    // reports every loopback client as 127.0.0.1, so the request is handed to the API as the server hands it)
    EkasaRestApi refused = new EkasaRestApi();
    refused.processRequest(app, "127.0.0.2", "GET", "/ekasa/v1/wares", null);
    // A 403 naming the address, with the allowed list unchanged: the refused address was not
    // added.
    assertEquals(403, refused.getResponseCode());
    assertTrue(refused.getResponseData(), refused.getResponseData().contains("Access from IP 127.0.0.2 is not allowed."));
    assertEquals("127.0.0.1", Configuration.getApiAllowedIPs(app));
  }

  @Test
  public void receiptOfAnApiClientIsIssuedByTheServer() throws Exception {
    ActivityMain main = startServerFromItsScreen();
    PreferenceManager.getDefaultSharedPreferences(app).edit()
        .putBoolean("isApiClient", true)
        .putBoolean("isSaveApiReceipts", true)
        .putString("apiUrl", "http://127.0.0.1:" + service.get().getPort() + "/ekasa/v1")
        .commit();
    Receipt receipt = Fiscal.receipt("Rohlik", 0.10, "Chlieb", 1.50);
    int issuedBefore = Fiscal.server.receiptIds().size();

    // Fiscal.issue returns "" on success and fills the receipt's number and id from the answer.
    assertEquals("", Fiscal.issue(main, receipt));

    assertEquals(issuedBefore + 1, Fiscal.server.receiptIds().size());
    assertEquals(Fiscal.server.receiptIds().get(issuedBefore), receipt.getReceiptId());
    assertTrue(messages().contains("127.0.0.1 POST /ekasa/v1/receipt -> 201 Created"));
    // the number the server gave, read back from its answer
    assertTrue(receipt.getNumber(), receipt.getNumber().matches("\\d+"));
  }

  @Test
  public void mainScreenStartsTheSam4sAndCommtax2LinksThatOpenTheRideAndTakeTheReceipt() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    PreferenceManager.getDefaultSharedPreferences(app).edit().putString("btSam4s", "SAM4s\n00:11:22:33:44:66")
        .putString("bluetoothCommtax2", "CommTax2\n00:11:22:33:44:55").commit();
    // Robolectric gives every device the same socket: the taximeter's ticket is read before the register's link starts
    BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
        .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    ActivityMain main = TestApp.startMain();
    // Clears the intents from starting the main screen, so the next started activity peeked below
    // is the ride the link starts.
    shadowOf(app).clearNextStartedActivities();
    // The intent the main screen sent for the service is replayed into a service Robolectric
    // builds, with start id 1.
    ServiceController<BluetoothServiceCommtax2> commtax2 =
        Robolectric.buildService(BluetoothServiceCommtax2.class, started(BluetoothServiceCommtax2.class, "START")).create().startCommand(0, 1);
    ServiceController<BluetoothServiceSam4s> sam4s = null;
    try {
      // The ticket is written into the shared socket's input before the wait, so the link reads it
      // once it connects.
      shadowOf(socket).getInputStreamFeeder().write("\0\2TAXI\nSPOLU 18,60 EUR\n\3".getBytes(StandardCharsets.US_ASCII));
      // This one 10 s deadline covers both waits below: the ride intent and the second link's
      // connection.
      long end = System.currentTimeMillis() + 10000;
      while (shadowOf(app).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
        Thread.sleep(50);
      }
      Intent ride = shadowOf(app).getNextStartedActivity();
      assertEquals(ActivityMain.ACTION_PROCESS_RECEIPT, ride.getAction());
      // The ticket's comma-written total 18,60 arrives in the items extra written with a point.
      assertTrue(ride.getStringExtra("items"), ride.getStringExtra("items").contains("18.6"));

      InputStream register = shadowOf(socket).getOutputStreamSink();
      // Drops what the first link wrote to the shared socket, so only what the register's link
      // sends afterwards is read.
      register.skip(register.available());
      sam4s = Robolectric.buildService(BluetoothServiceSam4s.class, started(BluetoothServiceSam4s.class, "START")).create().startCommand(0, 1);
      while (sam4s.get().getState() != BluetoothServiceSam4s.STATE_CONNECTED && System.currentTimeMillis() < end) {
        Thread.sleep(50);
      }
      assertEquals("", Fiscal.issue(main, Fiscal.receipt("Rohlik", 0.10)));
      // A SEND start command with start id 2 makes the link write out the receipt just issued,
      // read back from the socket's output below.
      sam4s.withIntent(started(BluetoothServiceSam4s.class, "SEND")).startCommand(0, 2);
      String sent = new String(register.readNBytes(register.available()), StandardCharsets.UTF_8);
      assertTrue(sent, sent.startsWith("PTG|1\\1|Rohlik||") && sent.endsWith("\r\n"));
    } finally {
      // Both services are destroyed even when an assertion fails, so their links do not carry into
      // the next test.
      commtax2.destroy();
      if (sam4s != null) {
        sam4s.destroy();
      }
    }
  }

  /** The last intent the app sent the service with this action. */
  private Intent started(Class<?> service, String action) {
    Intent last = null;
    for (Intent intent : shadowOf(app).getAllStartedServices()) {
      // The scan runs to the end so the last matching intent wins; a match needs both the
      // component's class name and the action.
      last = service.getName().equals(intent.getComponent().getClassName()) && action.equals(intent.getAction()) ? intent : last;
    }
    assertNotNull(service.getSimpleName() + " " + action, last);
    return last;
  }

  /**
   * Opens the server's screen from the main menu and switches the server on from its menu; the test plays Android,
   * which starts and binds the service. Returns the main screen.
   */
  private ActivityMain startServerFromItsScreen() {
    ActivityMain main = TestApp.startMain();
    shadowOf(main).clickMenuItem(R.id.action_http_server);
    // The intent the menu click started is handed to TestApp.start, so the screen gets the same
    // extras.
    screen = TestApp.start(ActivityHttpServer.class, shadowOf(main).getNextStartedActivity());
    service = Robolectric.buildService(HttpServerService.class);
    // The service's binder is registered before the switch is clicked, so the screen's bindService
    // reaches this service.
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HttpServerService.class),
        service.get().onBind(null));

    shadowOf(screen).clickMenuItem(R.id.action_switch);
    // The switch must have asked to start HttpServerService; only then is the service created.
    assertEquals(HttpServerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    service.create();
    // Lets the bind callback and the server start reach the screen before the checks.
    TestApp.idle();

    assertTrue(Configuration.isApiServerStarted(app));
    // The subtitle ends with the listening port, the same 8080 that call() uses.
    assertTrue(String.valueOf(screen.getSupportActionBar().getSubtitle()).endsWith(":8080"));
    return main;
  }

  private String messages() {
    TestApp.idle();
    return ((TextView) screen.findViewById(R.id.msg)).getText().toString();
  }

  /** One HTTP request from this machine, made off the main thread while the main looper runs; {code, body}. */
  private String[] call(String host, String method, String path, String body) throws Exception {
    Future<String[]> answer = client.submit(() -> {
      HttpURLConnection c = (HttpURLConnection) new URL("http://" + host + ":8080" + path).openConnection();
      c.setConnectTimeout(10000);
      c.setReadTimeout(60000);
      c.setRequestMethod(method);
      if (body != null) {
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = c.getOutputStream()) {
          out.write(body.getBytes(StandardCharsets.UTF_8));
        }
      }
      int code = c.getResponseCode();
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      // Codes 400 and above carry their body on the error stream, which can be null; the body then
      // stays empty.
      try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
        if (in != null) {
          in.transferTo(data);
        }
      }
      // E.g. {"201", "...<receiptNumber>...</receiptNumber>..."} for an issued receipt.
      return new String[] {String.valueOf(code), data.toString("UTF-8")};
    });
    return await(answer);
  }

  /** Waits for the client's answer while the app's main looper runs. */
  private static <T> T await(Future<T> answer) throws Exception {
    // 70 s is longer than the 60 s read timeout, so a stuck request ends with the connection's own
    // exception before this wait runs out.
    long end = System.currentTimeMillis() + 70000;
    while (!answer.isDone() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    // Waits at most one more second, then throws TimeoutException; an exception thrown in the
    // request arrives as ExecutionException.
    return answer.get(1, java.util.concurrent.TimeUnit.SECONDS);
  }
}
