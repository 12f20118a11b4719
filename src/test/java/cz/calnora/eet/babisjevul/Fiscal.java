package cz.calnora.eet.babisjevul;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Base64;
import cz.calnora.preference.AuthenticationPreference;
import cz.calnora.preference.IdentityPreference;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import javax.net.ssl.SSLContext;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import sk.meldelor.ekasa.chdu.Chdu;
import stubs.EboxDevice;
import stubs.EkasaServer;

/**
 * The fiscal set-up for tests that issue eKasa documents (receipts, reports, tables, payments...).
 *
 * <pre>
 * &#64;Before public void setUp() throws Exception { Fiscal.setUp(); }
 * &#64;After public void tearDown() { Fiscal.tearDown(); }
 * ...
 *   ActivityMain main = TestApp.startMain();
 *   Receipt r = Fiscal.receipt("Rohlik", 0.10, "Chlieb", 1.50);   // wares: name, unit price (1 pc, VAT 20 %)
 *   assertEquals("", Fiscal.issue(main, r));                       // r now has its number and receipt id
 * </pre>
 *
 * <ul>
 * <li>{@link #setUp()}: the CHDU stand-in (stubs.EboxDevice) in a new temp folder installed as the app's CHDU, the
 * eKasa server stand-in (stubs.EkasaServer) started on 127.0.0.1:443, and the test identity ({@link #DIC},
 * {@link #CASH_REGISTER_CODE}) and authentication data (a key pair with a self-signed certificate, password
 * {@link #PASSWORD}) loaded as a user loads them: picked as files on the settings screen's IdentityPreference and
 * AuthenticationPreference, which write them into the CHDU and the preferences; then, as the app asks before the
 * first receipt, the last receipt number is looked up with the CHDU tools (ActivityChdu, {@link #chduTool}).
 * <li>{@link #server}: the running server stand-in; {@code server.stop()} / {@code server.start()} take the register
 * offline and back; {@code server.receiptIds()} lists the ids it issued in this JVM, oldest first (it lives on
 * between tests: compare the last one or the growth).
 * <li>{@link #issue(Activity, Receipt)}: issues a receipt the way ActivityMain.pay does once its licence check has
 * passed (the licence check itself refuses in tests): EetSenderTask with the activity as its listener when it is one;
 * waits for the task and returns its result ("" when issued, else the error the app shows in its dialog).
 * <li>{@link #chduTool(ActivityChdu, int)}: clicks a button of the CHDU tools screen (e.g. R.id.button_exportNotSent),
 * waits for its task and returns the result text it shows.
 * <li>{@link #tearDown()}: stops the server and the CHDU.
 * </ul>
 * The JVM needs the hosts file and trust store that surefire's argLine names (pom.xml).
 */
final class Fiscal {
  static final String DIC = "1234567890";
  static final String ICO = "12345678";
  static final String CASH_REGISTER_CODE = "88812345678900001";
  static final String PASSWORD = "heslo123";

  static EkasaServer server;
  static EboxDevice chdu;
  static File dir;
  private static KeyStore authKeys;

  private Fiscal() {
  }

  static void setUp() throws Exception {
    // TLS is set up on the test's thread first: set up first on the server stand-in's thread under Robolectric's
    // Conscrypt, it fails (ECFieldF2m) and the register goes offline
    SSLContext.getDefault().createSSLEngine();
    // a register on mains power: the worker checks the battery before it sends
    RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL)
        .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)
        .putExtra(BatteryManager.EXTRA_LEVEL, 100).putExtra(BatteryManager.EXTRA_SCALE, 100));
    // A new folder per test, so each test's CHDU starts empty.
    dir = Files.createTempDirectory("chdu").toFile();
    chdu = new EboxDevice(dir);
    chdu.init();
    Chdu.getInstance().setUserDeviceDriver(chdu);
    // The server is built once per JVM from the bundled TLS store. tearDown closes it and each
    // setUp starts it again.
    if (server == null) {
      KeyStore tls = KeyStore.getInstance("PKCS12");
      try (InputStream in = Fiscal.class.getResourceAsStream("/ekasa-server.p12")) {
        tls.load(in, "changeit".toCharArray());
      }
      server = new EkasaServer(tls, "changeit".toCharArray());
    }
    server.start();
    // One key pair for the whole JVM, so every test signs with the same certificate unless it
    // loads its own.
    if (authKeys == null) {
      authKeys = EkasaServer.newKeyStore("CN=VATSK-" + DIC + ", OU=" + CASH_REGISTER_CODE + ", C=SK", 365, PASSWORD.toCharArray());
    }
    load(identityXml(), authXml(authKeys));
    ActivityChdu tools = TestApp.start(ActivityChdu.class, new Intent());
    // Looks up the last receipt number, which the app asks for before the first receipt.
    chduTool(tools, R.id.button_findAiAndLastReceipt);
    tools.finish();
  }

  /** Clicks a button of the CHDU tools screen and waits for its task; returns the result it shows. */
  static String chduTool(ActivityChdu tools, int button) throws Exception {
    android.app.FragmentManager fm = tools.getFragmentManager();
    // An earlier result dialog would end the wait below at once with the old message, so it is
    // removed first.
    android.app.Fragment old = fm.findFragmentByTag("dialogOk");
    if (old != null) {
      fm.beginTransaction().remove(old).commitNow();
    }
    tools.findViewById(button).performClick();
    long end = System.currentTimeMillis() + 60_000;
    while (fm.findFragmentByTag("dialogOk") == null && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    // A last pass lets main-thread work queued with the dialog finish.
    shadowOf(Looper.getMainLooper()).idle();
    // If no dialog appears within a minute, this throws NullPointerException and fails the test.
    return fm.findFragmentByTag("dialogOk").getArguments().getString("message");
  }

  static void tearDown() {
    if (server != null) {
      server.close();
    }
    Chdu.getInstance().stop();
  }

  /** Loads identity and authentication data as files picked on the settings screen. */
  static void load(String identityXml, String authXml) throws Exception {
    // The same password authXml stores the PKCS#12 data under; commit writes it before the
    // settings screen starts.
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putString("certPassword", PASSWORD).commit();
    ActivitySettings settings = TestApp.start(ActivitySettings.class, new Intent());
    PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    File identity = new File(dir, "identity.xml");
    File auth = new File(dir, "auth.xml");
    // The files go in the test's CHDU folder, which is new for every test.
    Files.write(identity.toPath(), identityXml.getBytes(StandardCharsets.UTF_8));
    Files.write(auth.toPath(), authXml.getBytes(StandardCharsets.UTF_8));
    ((IdentityPreference) fragment.findPreference("identityChduFile")).onFileSelected(identity.getPath());
    ((AuthenticationPreference) fragment.findPreference("authChduFile")).onFileSelected(auth.getPath());
    settings.finish();
    // Runs main-thread work queued by the two preferences before the caller goes on.
    TestApp.idle();
  }

  static String identityXml() {
    return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<IdentityData>"
        + "<Dic>" + DIC + "</Dic><Ico>" + ICO + "</Ico><IcDph>SK" + DIC + "</IcDph>"
        + "<CorporateBodyFullName>Skusobna predajna s.r.o.</CorporateBodyFullName>"
        + "<PhysicalAddress><Country>SK</Country><Municipality>Bratislava</Municipality><StreetName>Hlavna</StreetName>"
        + "<PropertyRegistrationNumber>12</PropertyRegistrationNumber><BuildingNumber>3</BuildingNumber>"
        + "<PostalCode>81101</PostalCode></PhysicalAddress>"
        + "<CashRegisterCode>" + CASH_REGISTER_CODE + "</CashRegisterCode><CashRegisterType>STANDARD</CashRegisterType>"
        + "</IdentityData>";
  }

  /** The authentication data XML carrying the PKCS#12 store (password {@link #PASSWORD}). */
  static String authXml(KeyStore keys) throws Exception {
    ByteArrayOutputStream p12 = new ByteArrayOutputStream();
    // With one entry, the first alias is the key's alias, which the XML names.
    keys.store(p12, PASSWORD.toCharArray());
    return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<AuthData>"
        + "<CertificateAlias>" + keys.aliases().nextElement() + "</CertificateAlias>"
        + "<KeyStoreType>PKCS12</KeyStoreType>"
        + "<Data>" + Base64.encodeToString(p12.toByteArray(), Base64.DEFAULT) + "</Data>"
        + "</AuthData>";
  }

  /** A sale (type 0) of the given wares: name, unit price, ...; one piece each, VAT 20 %. */
  static Receipt receipt(Object... nameAndPrice) {
    List<Item> items = new ArrayList<>();
    // Arguments come in name/price pairs. An odd count throws ArrayIndexOutOfBoundsException, and
    // a name that is not a String throws ClassCastException.
    for (int i = 0; i < nameAndPrice.length; i += 2) {
      items.add(new Item((String) nameAndPrice[i], 1, ((Number) nameAndPrice[i + 1]).doubleValue(), 20));
    }
    Receipt receipt = new Receipt();
    receipt.setType(EetDb.RECEIPT_TYPE_NORMAL);
    receipt.setItems(items);
    return receipt;
  }

  /** Issues the receipt as ActivityMain.pay does after its licence check; returns "" or the error shown. */
  static String issue(Activity activity, Receipt receipt) throws Exception {
    // Only sales and invoices are paid here: an invoice by its own sum, a sale by the sum of its
    // items, each rounded with the configured cash rounding. Other types, like a deposit, keep the
    // payment they were given.
    if (receipt.getType() == EetDb.RECEIPT_TYPE_NORMAL || receipt.getType() == EetDb.RECEIPT_TYPE_INVOICE) {
      double total = receipt.getType() == EetDb.RECEIPT_TYPE_INVOICE ? receipt.getSum() : Receipt.getSumByItems(receipt.getItems());
      receipt.setPaidBy0(DialogFragmentPayment.getRounded(Configuration.getCashRounding(activity), total));
    }
    // The activity becomes the listener only if it implements OnDoneListener; otherwise there is
    // none.
    EetSenderTask task = new EetSenderTask(activity, receipt,
        activity instanceof EetSenderTask.OnDoneListener ? (EetSenderTask.OnDoneListener) activity : null);
    task.execute();
    return await(task);
  }

  /** Runs the main looper until the task has finished (at most a minute); returns its result. */
  static <R> R await(AsyncTask<?, ?, R> task) throws Exception {
    long end = System.currentTimeMillis() + 60_000;
    while (task.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    shadowOf(Looper.getMainLooper()).idle();
    // After FINISHED, get returns at once. If the minute ran out first, get blocks until the task
    // ends.
    return task.get();
  }
}
