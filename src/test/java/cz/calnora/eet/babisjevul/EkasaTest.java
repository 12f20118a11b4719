/*
 * Drives fiscal receipt issuing against an EkasaServer run by Fiscal, and checks what ends up in
 * EetDb, in the CHDU storage, in the print log and on the screens. Each test is bracketed by
 * Fiscal.setUp and Fiscal.tearDown and starts with a cleared PrintLog. Tests that inspect CHDU
 * note the record count before issuing, then walk only the new records with chduFiles and compare
 * their types and contents. Offline cases stop the server and later restart it, so that resending
 * can be seen from ActivityReceipts or from WorkerChecker.
 */
package cz.calnora.eet.babisjevul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import sk.meldelor.ekasa.chdu.Chdu;
import sk.meldelor.ekasa.chdu.ChduFileInfo;
import stubs.EkasaServer;
import stubs.PrintLog;

@RunWith(RobolectricTestRunner.class)
public class EkasaTest {

  @Before
  public void setUp() throws Exception {
    Fiscal.setUp();
    PrintLog.clear();
  }

  @After
  public void tearDown() {
    Fiscal.tearDown();
  }

  @Test
  public void receiptIssuedOnlineGetsTheServersIdAndIsStoredAndPrinted() throws Exception {
    ActivityMain main = TestApp.startMain();
    // Count before issuing, so chduFiles reads only the records this test adds.
    int from = Chdu.getInstance().getRecordsCount();

    // Fiscal.issue returns an empty string on success and the error text otherwise, as the
    // wrong-signature test below shows.
    assertEquals("", Fiscal.issue(main, Fiscal.receipt("Rohlik", 0.10, "Chlieb", 1.50)));

    String id = last(Fiscal.server.receiptIds());
    assertTrue(id, id.matches("O-[0-9A-F]{32}"));
    Receipt stored = new EetDb().getLastReceipt(main);
    assertEquals(id, stored.getReceiptId());
    // 1.6 is 0.10 + 1.50; the delta absorbs floating-point error in the stored sum.
    assertEquals(1.6, stored.getSum(), 0.001);
    List<ChduFileInfo> files = chduFiles(from);
    // Three new records, compared by type in order: the first must contain the receipt's OKP and
    // the second the id the server assigned.
    assertEquals(List.of(1, 3, 64), types(files));
    assertTrue(read(files.get(0)).contains(stored.getOkp()));
    assertTrue(read(files.get(1)).contains(id));
    // PrintLog.text is also the failure message, so a failed check shows what was printed.
    assertTrue(PrintLog.text(), PrintLog.text().contains(id));
  }

  @Test
  public void receiptIssuedOfflineIsStoredUnsentWithItsOkpAndTheResendRegistersIt() throws Exception {
    ActivityMain main = TestApp.startMain();
    // With the server down the receipt can only be issued offline.
    Fiscal.server.stop();
    int from = Chdu.getInstance().getRecordsCount();

    assertEquals("", Fiscal.issue(main, Fiscal.receipt("Mlieko", 0.89)));

    Receipt stored = new EetDb().getLastReceipt(main);
    assertNull(stored.getReceiptId());
    assertTrue(stored.getOkp(), stored.getOkp().matches("([0-9a-f]{8}-){4}[0-9a-f]{8}"));
    // Two new records, against three in the online case.
    assertEquals(List.of(2, 64), types(chduFiles(from)));
    assertTrue(PrintLog.text(), PrintLog.text().contains(stored.getOkp()));

    Fiscal.server.start();
    ActivityReceipts receipts = TestApp.start(ActivityReceipts.class, new Intent());
    // The resend completes asynchronously, so until polls the database while idling the main
    // looper.
    shadowOf(receipts).clickMenuItem(R.id.action_resend_all);
    until(() -> new EetDb().getLastReceipt(main).getReceiptId() != null);

    Receipt sent = new EetDb().getLastReceipt(main);
    assertEquals(last(Fiscal.server.receiptIds()), sent.getReceiptId());
    assertEquals(stored.getOkp(), sent.getOkp());
    // The receipt keeps its OKP, and its sending count reaches 2 after one offline issue and one
    // resend.
    assertEquals(2, sent.getSendingCount());
  }

  @Test
  public void depositIsRegisteredAndPrinted() throws Exception {
    ActivityMain main = TestApp.startMain();
    // what ActivityMain.onClickOkEkasaSpecialReceipt makes of the deposit dialog's "Register and print"
    Receipt deposit = new Receipt();
    deposit.setItems(new ArrayList<>());
    // The comment text is what requests printing.
    deposit.setComment(main.getString(R.string.Print) + ": " + main.getString(R.string.Yes));
    deposit.setType(EetDb.RECEIPT_TYPE_DEPOSIT);
    deposit.setSum(50);
    deposit.setPaidBy0(50);

    assertEquals("", Fiscal.issue(main, deposit));

    Receipt stored = new EetDb().getLastReceipt(main);
    assertEquals(16, stored.getType());
    // A deposit carries no receipt number; its number field holds the localized Deposit label.
    assertEquals(main.getString(R.string.Deposit), stored.getNumber());
    assertEquals(50, stored.getSum(), 0.001);
    // The print log must start with the CHDU prefix.
    assertTrue(PrintLog.text(), PrintLog.text().startsWith("CHDU: "));
  }

  @Test
  public void chduExportWritesTheUnsentMessages() throws Exception {
    ActivityMain main = TestApp.startMain();
    Fiscal.server.stop();
    assertEquals("", Fiscal.issue(main, Fiscal.receipt("Maslo", 2.19)));
    String okp = new EetDb().getLastReceipt(main).getOkp();

    ActivityChdu tools = TestApp.start(ActivityChdu.class, new Intent());
    String result = Fiscal.chduTool(tools, R.id.button_exportNotSent);

    assertTrue(result, result.startsWith("Bylo uloženo 1 neodeslaných zpráv do "));
    List<Path> exported;
    // The export folder is the text after " do " in the result message; +4 skips that separator,
    // and trim drops surrounding whitespace.
    try (Stream<Path> files = Files.walk(Paths.get(result.substring(result.indexOf(" do ") + 4).trim()))) {
      exported = files.filter(Files::isRegularFile).collect(Collectors.toList());
    }
    // One file for the single unsent receipt; the list itself is the failure message.
    assertEquals(exported.toString(), 1, exported.size());
    assertTrue(new String(Files.readAllBytes(exported.get(0)), "UTF-8").contains(okp));
  }

  @Test
  public void lastReceiptLookupAloneKeepsTheNextNumber() throws Exception {
    ActivityMain main = TestApp.startMain();
    assertEquals("", Fiscal.issue(main, Fiscal.receipt("Maslo", 2.19)));
    // Read before the lookup so it can be compared afterwards: the lookup must not advance the
    // number.
    String next = Configuration.getNextReceiptNumber(main);

    ActivityChdu tools = TestApp.start(ActivityChdu.class, new Intent());
    Fiscal.chduTool(tools, R.id.button_findLastReceipt);

    assertEquals(next, Configuration.getNextReceiptNumber(main));
  }

  @Test
  public void requestWithAWrongSignatureIsRefusedAndTheErrorShown() throws Exception {
    // authentication data whose private key does not belong to its certificate
    KeyStore good = KeyStore.getInstance("PKCS12");
    // load(null, null) creates an empty key store that is filled by hand below.
    good.load(null, null);
    // Two key stores with the same subject but separately created keys. Pairing one store's key
    // with the other's certificate produces a signature that the certificate does not verify.
    KeyStore other = EkasaServer.newKeyStore("CN=VATSK-" + Fiscal.DIC + ", OU=" + Fiscal.CASH_REGISTER_CODE + ", C=SK",
        365, Fiscal.PASSWORD.toCharArray());
    KeyStore mine = EkasaServer.newKeyStore("CN=VATSK-" + Fiscal.DIC + ", OU=" + Fiscal.CASH_REGISTER_CODE + ", C=SK",
        365, Fiscal.PASSWORD.toCharArray());
    Key wrongKey = other.getKey("key", Fiscal.PASSWORD.toCharArray());
    // Alias "key" is where the generated stores keep their entry, as the getKey and getCertificate
    // calls rely on.
    good.setKeyEntry("key", wrongKey, Fiscal.PASSWORD.toCharArray(), new Certificate[] {mine.getCertificate("key")});
    // Loads the mismatched authentication data before the main screen starts, so issuing uses it.
    Fiscal.load(Fiscal.identityXml(), Fiscal.authXml(good));
    ActivityMain main = TestApp.startMain();
    // Server id count before issuing, to show afterwards that nothing was registered.
    int issued = Fiscal.server.receiptIds().size();

    String error = Fiscal.issue(main, Fiscal.receipt("Rohlik", 0.10));

    assertEquals("financnasprava.sk hlásí chybu -2:\n\nNeplatný podpis správy.", error);
    assertEquals(issued, Fiscal.server.receiptIds().size());
    // A refused receipt leaves nothing stored, and the returned error is the same text the latest
    // dialog shows.
    assertNull(new EetDb().getLastReceipt(main));
    TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
    assertEquals(error, message.getText().toString());
  }

  /** A shop (organization unit) whose address has no street name, as in a village, still issues receipts. */
  @Test
  public void shopAddressWithoutAStreetNameStillIssuesReceipts() throws Exception {
    // An organization unit with a municipality and a building number but no street name. It is
    // spliced in by replacing the CashRegisterCode opening tag, and the fragment ends by restoring
    // that tag.
    String shop = "<OrganizationUnit><OrganizationUnitName>Predajna Lucky</OrganizationUnitName>"
        + "<PhysicalAddress><Country>SK</Country><Municipality>Lucky</Municipality><BuildingNumber>123</BuildingNumber>"
        + "<PostalCode>03482</PostalCode></PhysicalAddress></OrganizationUnit><CashRegisterCode>";
    Fiscal.load(Fiscal.identityXml().replace("<CashRegisterCode>", shop), Fiscal.authXml(EkasaServer.newKeyStore(
        "CN=VATSK-" + Fiscal.DIC + ", OU=" + Fiscal.CASH_REGISTER_CODE + ", C=SK", 365, Fiscal.PASSWORD.toCharArray())));
    ActivityMain main = TestApp.startMain();

    assertEquals("", Fiscal.issue(main, Fiscal.receipt("Rohlik", 0.10)));

    Receipt stored = new EetDb().getLastReceipt(main);
    assertEquals(last(Fiscal.server.receiptIds()), stored.getReceiptId());
    // String.valueOf turns a null shop into "null", so the check fails instead of throwing.
    assertTrue(String.valueOf(stored.getShop()), String.valueOf(stored.getShop()).startsWith("Predajna Lucky\n"));
  }

  @Test
  public void checkerShowsTheUnsentReceiptsAndTheWorkerSendsThem() throws Exception {
    ActivityMain main = TestApp.startMain();
    Fiscal.server.stop();
    assertEquals("", Fiscal.issue(main, Fiscal.receipt("Syr", 3.20)));
    assertEquals("", Fiscal.issue(main, Fiscal.receipt("Jogurt", 0.59)));

    // Robolectric only records the started intent; the test takes it and starts ActivityChecker
    // with it.
    shadowOf(main).clickMenuItem(R.id.action_checker);
    Intent started = shadowOf(main).getNextStartedActivity();
    ActivityChecker checker = TestApp.start(ActivityChecker.class, started);
    String shown = ((TextView) checker.findViewById(R.id.textView)).getText().toString();
    assertTrue(shown, shown.contains("Neodoslané doklady: 2"));

    int issued = Fiscal.server.receiptIds().size();
    Fiscal.server.start();
    // Hand-built parameters: run attempt 1, generation 0, no tags and Runnable::run as executor,
    // so background work runs on the calling thread; the remaining collaborators are null.
    WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
        new WorkerParameters.RuntimeExtras(), 1, 0, Runnable::run, null, null, null, null);
    // doWork is called directly, outside WorkManager, so its result is available right away.
    ListenableWorker.Result result = new WorkerChecker(RuntimeEnvironment.getApplication(), params).doWork();

    assertEquals(ListenableWorker.Result.success(), result);
    // Both unsent receipts reach the server, so its id list grows by two and nothing stays unsent.
    assertEquals(issued + 2, Fiscal.server.receiptIds().size());
    assertEquals(0, new EetDb().getCountReceiptsNotSent(main));
  }

  /** A line at the second reduced rate (5 %) sends its base and its VAT in the reduced amounts. */
  @Test
  public void secondReducedRateSendsItsVat() throws Exception {
    ActivityMain main = TestApp.startMain();
    int from = Chdu.getInstance().getRecordsCount();
    Receipt receipt = Fiscal.receipt();
    // One at 1.05 including 5 % VAT: 1.05 / 1.05 gives a base of 1.00, and 0.05 is the VAT.
    receipt.getItems().add(new Item("Kniha", 1, 1.05, 5));

    assertEquals("", Fiscal.issue(main, receipt));

    // The first new CHDU record is read as text and must carry both reduced-rate amounts.
    String request = read(chduFiles(from).get(0));
    assertTrue(request, request.contains("TaxBaseReduced=\"1.00\"") && request.contains("ReducedVatAmount=\"0.05\""));
  }

  /** The CHDU tools refuse an unreadable date for printing the unsent receipts, and print nothing. */
  @Test
  public void printUnsentRefusesABadDate() throws Exception {
    ActivityMain main = TestApp.startMain();
    Fiscal.server.stop();
    assertEquals("", Fiscal.issue(main, Fiscal.receipt("Mlieko", 0.89)));
    // Drops what issuing printed, so any later output comes from the tool.
    PrintLog.clear();

    ActivityChdu chdu = TestApp.start(ActivityChdu.class, new Intent());
    chdu.findViewById(R.id.button_printNotSent).performClick();
    // The print-unsent button opens a date dialog, taken here as the latest dialog.
    androidx.appcompat.app.AlertDialog dates = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
    ((EditText) dates.findViewById(R.id.editText_dateFrom)).setText("32.13.2025 0:00");
    // Confirming the impossible date (day 32, month 13) must bring up an alert and print nothing.
    dates.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    TestApp.idle();

    assertEquals("Neplatný dátum, čas alebo číslo dokladu.", Screens.lastAlertMessage());
    assertEquals("", PrintLog.text());
  }

  private static String last(List<String> ids) {
    return ids.get(ids.size() - 1);
  }

  private static List<ChduFileInfo> chduFiles(int from) throws Exception {
    List<ChduFileInfo> files = new ArrayList<>();
    // A file can span several blocks, so the index advances by info.blocks and only each file's
    // first block is read. For example, with from = 10 and a first file of 2 blocks, the next read
    // is at 12.
    for (int i = from; i < Chdu.getInstance().getRecordsCount(); ) {
      ChduFileInfo info = Chdu.getInstance().readFileInfo("" + i);
      files.add(info);
      i += info.blocks;
    }
    return files;
  }

  private static List<Integer> types(List<ChduFileInfo> files) {
    List<Integer> types = new ArrayList<>();
    for (ChduFileInfo f : files) {
      types.add(f.type);
    }
    return types;
  }

  private static String read(ChduFileInfo file) throws Exception {
    // Record contents are decoded as UTF-8 before the text checks.
    return new String(Chdu.getInstance().readFile(file), "UTF-8");
  }

  private static void until(BooleanSupplier done) throws Exception {
    // Polls for up to 60 s, idling the main looper so posted callbacks run; the final assert
    // reports a timeout as a plain failure.
    long end = System.currentTimeMillis() + 60_000;
    while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    assertTrue(done.getAsBoolean());
  }
}
