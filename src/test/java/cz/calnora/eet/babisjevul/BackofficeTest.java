/*
 * Tests the back-office upload against a local BackofficeServer stub. The stub is started before
 * and stopped after each test, and the shop's URL and credentials are committed to the
 * preferences. One test checks that a direct trySendReceipt posts the receipt as an eKasa XML
 * request with its number and status in headers. Another checks that sendReceipt without the
 * back-office licence neither sends nor queues. A third checks that a failed upload, queued by
 * hand as a Message, is retried by WorkerChecker.processMessages until the stub accepts it.
 */
package cz.calnora.eet.babisjevul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.BackofficeServer;

/** Back-office upload of the issued receipts as Pohoda XML, and its queue retried by WorkerChecker. */
@RunWith(RobolectricTestRunner.class)
public class BackofficeTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private BackofficeServer backoffice;

  @Before
  public void setUp() throws Exception {
    // The user and password given to the stub are the same ones written to the preferences below.
    backoffice = new BackofficeServer(0, "shop", "secret");
    backoffice.start();
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putBoolean("isBackoffice", true)
        .putString("backofficeUrl", backoffice.getUrl())
        .putString("backofficeUser", "shop")
        .putString("backofficePassword", "secret")
        .putString("email", "shop@example.com")
        .commit();
  }

  @After
  public void tearDown() {
    backoffice.stop();
  }

  @Test
  public void issuedReceiptReachesTheBackofficeAsPohodaXml() throws Exception {
    // null means the upload went through, and a failed upload returns a report instead, as the
    // last test shows.
    assertNull(Backoffice.getInstance().trySendReceipt(context, issuedReceipt()));

    List<BackofficeServer.Upload> uploads = backoffice.getUploads();
    assertEquals(1, uploads.size());
    assertTrue(uploads.get(0).body.contains("<ekasa:RegisterReceiptRequest"));
    assertTrue(uploads.get(0).body.contains("ReceiptNumber=\"7\""));
    assertTrue(uploads.get(0).body.contains("Káva"));
    assertEquals("7", uploads.get(0).headers.get("receiptnumber"));
    assertEquals("ONLINE", uploads.get(0).headers.get("status"));
  }

  @Test
  public void withoutBackofficeLicenceNothingIsSentNorQueued() {
    // No back-office licence is granted here, so the licence check stops the receipt before any
    // upload or queueing.
    Backoffice.getInstance().sendReceipt(context, issuedReceipt());

    assertTrue(backoffice.getUploads().isEmpty());
    assertTrue(new EetDb().getMessages(context).isEmpty());
  }

  @Test
  public void failedUploadStaysQueuedUntilWorkerCheckerDeliversIt() throws Exception {
    // The stub now refuses uploads, and the report returned carries its 503 status.
    backoffice.setAvailable(false);
    Receipt receipt = issuedReceipt();
    String report = Backoffice.getInstance().trySendReceipt(context, receipt);
    assertTrue(report, report.contains("503"));
    // queued as Backoffice.sendReceipt queues a failed upload (behind its licence check)
    Message queued = new Message(Configuration.getEmail(context), "", Backoffice.BACKOFFICE_SUBJECT,
        receipt.getReceiptAsJsonString());
    queued.attempts = 1;
    queued.lastError = report;
    new EetDb().insertMessage(context, queued);

    // A retry while the stub is still down keeps the message, raises attempts from 1 to 2 and
    // stores the new 503 error.
    WorkerChecker.processMessages(context);
    List<Message> messages = new EetDb().getMessages(context);
    assertEquals(1, messages.size());
    assertEquals(2, messages.get(0).attempts);
    assertTrue(messages.get(0).lastError.contains("503"));

    backoffice.setAvailable(true);
    // Once the stub accepts, the retry builds the upload from the queued JSON, delivers it with
    // the same number and line, and removes the message.
    WorkerChecker.processMessages(context);
    assertTrue(new EetDb().getMessages(context).isEmpty());
    assertEquals(1, backoffice.getUploads().size());
    assertTrue(backoffice.getUploads().get(0).body.contains("ReceiptNumber=\"7\""));
    assertTrue(backoffice.getUploads().get(0).body.contains("Káva"));
  }

  /** A receipt as processEkasaReceipt leaves it once the eKasa server took it. */
  private static Receipt issuedReceipt() {
    Receipt receipt = new Receipt();
    receipt.setType(EetDb.RECEIPT_TYPE_NORMAL);
    List<Item> items = new ArrayList<>();
    items.add(new Item("Káva", 2, 1.75, 20));
    receipt.setItems(items);
    receipt.setNumber("7");
    receipt.setDatetime();
    receipt.setReceiptId("O-0123456789ABCDEF0123456789ABCDEF");
    // Fills the receipt's amounts and VAT parts from its lines, here one Káva line of 2 × 1.75 =
    // 3.50 at 20 %.
    EkasaUtils.createAmountsAndVats(receipt);
    return receipt;
  }
}
