/*
 * Pays a receipt of 12.30 through DialogFragmentPayment by each configured route, then checks the
 * receipt that EetDb stores. Each test starts with Fiscal.setUp and a freshly started
 * ActivityMain. Preferences written through prefs choose the payment kind and where its device or
 * service listens. Card terminals and the cash machine are served by local servers from the stubs
 * package that the test starts and stops in finally. Screens that main starts for a result are
 * built by the test from the recorded intent, and their result intent is handed back with
 * receiveResult. awaitReceipt and waitFor drive the main looper while background work completes.
 */
package cz.calnora.eet.babisjevul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import sk.meldelor.qrpay_lib.QrDisplayActivity;
import stubs.CashmaticServer;
import stubs.NexiZvtTerminal;
import stubs.NexoTerminalServer;
import stubs.PaxTerminalServer;
import stubs.RenbezaAppServer;

/**
 * Paying a receipt of 12,30 through the payment dialog, as ActivityMain opens it once its licence check has
 * passed, with the terminals and the cash machine as stand-ins and an MQTT broker on this machine. Besides Fiscal's
 * JVM options these need loopback-truststore.p12 as the trust store and mqtt-i.kverkom.sk in the hosts file.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {
  /**
   * The screen the payment dialog is shown on; set afresh before each test.
   */
  private ActivityMain main;

  @Before
  public void setUp() throws Exception {
    Fiscal.setUp();
    main = TestApp.startMain();
  }

  @After
  public void tearDown() {
    Fiscal.tearDown();
  }

  @Test
  public void cardThroughRemoteNexoIssuesReceiptWithCardSumAndBrand() throws Exception {
    NexoTerminalServer nexo = new NexoTerminalServer();
    nexo.start();
    try {
      // nexoUrl carries the terminal address for every card terminal type in these tests,
      // including the Nexi and PAX servers.
      prefs().putBoolean("isPaymentCard", true).putString("cardTerminalType", "1").putString("nexoUrl", nexo.getUrl()).commit();
      // The server is primed before the click, so its answer to the payment is this approval with
      // these card details.
      nexo.approve("MASTERCARD", "540000******0008");

      click(openPayment(), R.id.button_card);
      Receipt issued = awaitReceipt();

      // This server receives the amount as text that parses to 12.30, whereas the PAX and Renbeza
      // servers receive the integer 1230.
      assertEquals(12.30, Double.parseDouble(nexo.lastAmount()), 0.001);
      assertEquals(12.30, issued.getPaidBy1(), 0.001);
      List<String> ids = Fiscal.server.receiptIds();
      assertEquals(ids.get(ids.size() - 1), issued.getReceiptId());
      // The receipt comment starts with the brand and the masked number that the terminal
      // reported.
      assertTrue(issued.getComment(), issued.getComment().startsWith("MASTERCARD 540000******0008"));
    } finally {
      nexo.stop();
    }
  }

  @Test
  public void declinedCardLeavesReceiptUnpaidWithTheTerminalsMessage() throws Exception {
    NexoTerminalServer nexo = new NexoTerminalServer();
    nexo.start();
    try {
      prefs().putBoolean("isPaymentCard", true).putString("cardTerminalType", "1").putString("nexoUrl", nexo.getUrl()).commit();
      nexo.decline("Insufficient funds");

      DialogFragmentPayment payment = openPayment();
      click(payment, R.id.button_card);
      // A failure surfaces as a dialogOk fragment on the platform fragment manager, not on the
      // support manager the payment dialog is shown with.
      waitFor(() -> main.getFragmentManager().findFragmentByTag("dialogOk") != null);

      String shown = texts(((android.app.DialogFragment) main.getFragmentManager().findFragmentByTag("dialogOk")).getDialog());
      assertTrue(shown, shown.contains("Failure") && shown.contains("Insufficient funds"));
      // The payment dialog stays open, and no receipt is stored.
      assertTrue(payment.getDialog().isShowing());
      assertNull(new EetDb().getLastReceipt(main));
    } finally {
      nexo.stop();
    }
  }

  @Test
  public void cardThroughNexiZvtIssuesReceiptWithTheTerminalsCard() throws Exception {
    NexiZvtTerminal nexi = new NexiZvtTerminal();
    try {
      // For this terminal type nexoUrl holds host and port rather than a URL.
      prefs().putBoolean("isPaymentCard", true).putString("cardTerminalType", "6").putString("nexoUrl", nexi.getHostAndPort()).commit();
      nexi.approve("VISA", "476173******0010");

      click(openPayment(), R.id.button_card);
      Receipt issued = awaitReceipt();

      assertEquals(12.30, issued.getPaidBy1(), 0.001);
      assertTrue(issued.getComment(), issued.getComment().startsWith("VISA 476173******0010"));
    } finally {
      nexi.stop();
    }
  }

  @Test
  public void nexiZvtDeclineShowsTheTerminalsResultCode() throws Exception {
    NexiZvtTerminal nexi = new NexiZvtTerminal();
    try {
      prefs().putBoolean("isPaymentCard", true).putString("cardTerminalType", "6").putString("nexoUrl", nexi.getHostAndPort()).commit();
      nexi.decline(0x6C); // cancelled at the terminal

      DialogFragmentPayment payment = openPayment();
      click(payment, R.id.button_card);
      waitFor(() -> main.getFragmentManager().findFragmentByTag("dialogOk") != null);

      String shown = texts(((android.app.DialogFragment) main.getFragmentManager().findFragmentByTag("dialogOk")).getDialog());
      assertTrue(shown, shown.contains("Canceled"));
      // No receipt is stored after the decline.
      assertNull(new EetDb().getLastReceipt(main));
    } finally {
      nexi.stop();
    }
  }

  @Test
  public void cashThroughCashmaticRecordsInsertedAndDispensedAmounts() throws Exception {
    CashmaticServer machine = startCashmatic();
    try {
      // 2000 in the machine's units appears below as 20.00 inserted for the 12.30 receipt.
      machine.insert(2000);

      click(openPayment(), R.id.button_cash);
      // Robolectric only records the start for result, so the test builds ActivityCashmatic itself
      // from that intent.
      ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
      assertEquals(ActivityCashmatic.class.getName(), started.intent.getComponent().getClassName());
      ActivityCashmatic cashmatic = Robolectric.buildActivity(ActivityCashmatic.class, started.intent).setup().get();
      // waitFor idles the main looper until the screen finishes itself after the machine has
      // answered.
      waitFor(cashmatic::isFinishing);

      assertEquals("20.00", cashmatic.textviewInserted.getText().toString());
      // Change: 20.00 - 12.30 = 7.70.
      assertEquals("7.70", cashmatic.textviewDispensed.getText().toString());
      Intent result = shadowOf(cashmatic).getResultIntent();
      assertEquals(Activity.RESULT_OK, shadowOf(cashmatic).getResultCode());
      // Hands the screen's result back to main as the system would, which continues the issuing.
      shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, result);
      Receipt issued = awaitReceipt();
      // Cash payment is the receipt sum, while the received amount keeps the full 20.00 inserted.
      assertEquals(12.30, issued.getPaidBy0(), 0.001);
      assertEquals(20.00, issued.getReceivedAmount(), 0.001);
    } finally {
      machine.stop();
    }
  }

  @Test
  public void cashmaticScreenRecreatedDuringPaymentFinishesWithTheMachinesAmounts() throws Exception {
    CashmaticServer machine = startCashmatic();
    try {
      click(openPayment(), R.id.button_cash);
      ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
      ActivityController<ActivityCashmatic> screen = Robolectric.buildActivity(ActivityCashmatic.class, started.intent).setup();
      screen.recreate(); // e.g. the device is turned while the machine waits for the cash
      ActivityCashmatic cashmatic = screen.get();
      // Cash is inserted only after the recreate, so the new activity instance must carry on the
      // payment in progress.
      machine.insert(2000);
      waitFor(cashmatic::isFinishing);

      assertEquals(Activity.RESULT_OK, shadowOf(cashmatic).getResultCode());
      // The "inserted" extra is in currency units (20.00), not in the machine's units.
      assertEquals(20.00, shadowOf(cashmatic).getResultIntent().getDoubleExtra("inserted", 0), 0.001);
    } finally {
      machine.stop();
    }
  }

  @Test
  public void qrPaymentShowsPayBySquareAndIssuesReceiptPaidByTransfer() throws Exception {
    // Only the link's prefix, IBAN, amount and currency are checked below; qrText is not.
    prefs().putBoolean("isPaymentTransfer", true).putString("iban", "SK3112000000198742637541").putString("qrText", "Doklad $ID").commit();

    click(openPayment(), R.id.button_TRANSFER);
    ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
    QrDisplayActivity qr = Robolectric.buildActivity(QrDisplayActivity.class, started.intent).setup().get();
    ImageView code = qr.findViewById(sk.meldelor.qrpay_lib.R.id.ivQr);
    // The code is drawn asynchronously, and the ImageView holds a BitmapDrawable once it is set.
    waitFor(() -> code.getDrawable() instanceof BitmapDrawable);
    qr.findViewById(sk.meldelor.qrpay_lib.R.id.btnOk).performClick();

    Intent result = shadowOf(qr).getResultIntent();
    assertEquals(Activity.RESULT_OK, shadowOf(qr).getResultCode());
    String link = result.getStringExtra("qr_data");
    // AM is the receipt total, and CC the currency.
    assertTrue(link, link.startsWith("https://payme.sk/") && link.contains("IBAN=SK3112000000198742637541&AM=12.30&CC=EUR"));
    shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, result);
    Receipt issued = awaitReceipt();
    // The transfer payment lands in paidBy4, and the IBAN is written into the comment.
    assertEquals(12.30, issued.getPaidBy4(), 0.001);
    assertTrue(issued.getComment(), issued.getComment().contains("IBAN: SK3112000000198742637541"));
  }

  @Test
  public void qrConfirmationIsRefusedBelowItsLicenceAndBehindItTheBrokersConfirmationPays() throws Exception {
    prefs().putBoolean("isPaymentTransfer", true).putString("iban", "SK3112000000198742637541").putString("qrText", "Doklad $ID")
        .putBoolean("qrConfirmationRequired", true).commit();
    Properties config = new Properties();
    config.setProperty("host", "127.0.0.1");
    // Plain MQTT is disabled: only TLS on 8883 with the loopback key store. The broker runs
    // without persistence and accepts anonymous clients.
    config.setProperty("port", "disabled");
    config.setProperty("ssl_port", "8883");
    config.setProperty("jks_path", getClass().getResource("/loopback.p12").getPath());
    config.setProperty("key_store_type", "pkcs12");
    config.setProperty("key_store_password", "changeit");
    config.setProperty("key_manager_password", "changeit");
    config.setProperty("persistence_enabled", "false");
    config.setProperty("allow_anonymous", "true");
    Server broker = new Server();
    // Released when any client subscribes, which tells the test that the screen is listening
    // before the confirmation is published.
    CountDownLatch subscribed = new CountDownLatch(1);
    broker.startServer(new MemoryConfig(config));
    broker.addInterceptHandler(new AbstractInterceptHandler() {
      @Override public String getID() {
        return "test";
      }

      @Override public void onSubscribe(InterceptSubscribeMessage message) {
        subscribed.countDown();
      }

      // Left empty so session loop errors do nothing in this handler.
      @Override public void onSessionLoopError(Throwable error) {
      }
    });
    try {
      click(openPayment(), R.id.button_TRANSFER);
      ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
      // The intent targets another package, yet the test builds QrDisplayActivity from it
      // directly.
      assertEquals("sk.meldelor.qrpay", started.intent.getComponent().getPackageName());
      QrDisplayActivity qr = Robolectric.buildActivity(QrDisplayActivity.class, started.intent).setup().get();
      TestApp.idle();
      TextView subtitle = qr.findViewById(sk.meldelor.qrpay_lib.R.id.tvSubtitle);
      // Without the licence the subtitle shows the licence message instead of waiting for a
      // confirmation.
      assertEquals(qr.getString(sk.meldelor.qrpay_lib.R.string.License_for_confirmation), subtitle.getText().toString());

      // behind the licence check: the screen waits for the bank's confirmation of its transaction
      qr.waitForPayment(qr.getApplicationContext(), "tx-15");
      // The first confirmation is not retained, so it must be published only after the
      // subscription exists or it would reach no one.
      assertTrue(subscribed.await(20, TimeUnit.SECONDS));
      // One topic per cash register and transaction: VATSK- with the tax id, POKLADNICA- with the
      // register code, then the transaction id.
      String topic = "VATSK-" + Fiscal.DIC + "/POKLADNICA-" + Fiscal.CASH_REGISTER_CODE + "/tx-15";
      // Status ACCC, the matching end-to-end id and 12.30 EUR form the confirmation this test
      // expects to be accepted.
      String confirmation = "{\"transactionStatus\":\"ACCC\",\"endToEndId\":\"tx-15\",\"dataIntegrityHash\":\"00\","
          + "\"transactionAmount\":{\"amount\":\"12.30\",\"currency\":\"EUR\"}}";
      broker.internalPublish(MqttMessageBuilders.publish().topicName(topic).qos(MqttQoS.AT_LEAST_ONCE).retained(false)
          .payload(Unpooled.copiedBuffer(confirmation, StandardCharsets.UTF_8)).build(), "bank");
      waitFor(qr::isFinishing);

      Intent result = shadowOf(qr).getResultIntent();
      assertEquals(Activity.RESULT_OK, shadowOf(qr).getResultCode());
      // The JSON is handed back unchanged as confirmation_data.
      assertEquals(confirmation, result.getStringExtra("confirmation_data"));
      shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, result);
      Receipt issued = awaitReceipt();
      assertEquals(12.30, issued.getPaidBy4(), 0.001);

      // a rejected payment of the right amount is no confirmation
      QrDisplayActivity next = Robolectric.buildActivity(QrDisplayActivity.class, started.intent).setup().get();
      TextView nextSubtitle = next.findViewById(sk.meldelor.qrpay_lib.R.id.tvSubtitle);
      String rejected = confirmation.replace("ACCC", "RJCT").replace("tx-15", "tx-16");
      // Retained this time, because it is published before the screen subscribes and must still
      // reach it.
      broker.internalPublish(MqttMessageBuilders.publish().topicName(topic.replace("tx-15", "tx-16")).qos(MqttQoS.AT_LEAST_ONCE)
          .retained(true).payload(Unpooled.copiedBuffer(rejected, StandardCharsets.UTF_8)).build(), "bank");
      next.waitForPayment(next.getApplicationContext(), "tx-16");
      // Stops on either outcome, the subtitle naming RJCT or the screen finishing; only the first
      // passes the assert.
      waitFor(() -> nextSubtitle.getText().toString().contains("RJCT") || next.isFinishing());
      assertFalse(next.isFinishing());
    } finally {
      broker.stopServer();
    }
  }

  @Test
  public void cardThroughPaxAndTheRenbezaAppIssuesReceiptsWithTheirCards() throws Exception {
    PaxTerminalServer pax = new PaxTerminalServer();
    RenbezaAppServer renbeza = new RenbezaAppServer();
    try {
      prefs().putBoolean("isPaymentCard", true).putString("cardTerminalType", "7").putString("nexoUrl", pax.getUrl()).commit();
      pax.approve("VISA", "476173******0010");
      click(openPayment(), R.id.button_card);
      Receipt byPax = awaitReceipt();
      // The amount arrives as the integer 1230, one hundred times 12.30.
      assertEquals(1230, pax.lastAmount());
      assertTrue(byPax.getComment(), byPax.getComment().startsWith("VISA 476173******0010"));

      // Same test, second terminal type: the preferences are switched and the payment dialog is
      // opened again.
      prefs().putString("cardTerminalType", "3").putString("nexoUrl", renbeza.getUrl()).commit();
      renbeza.approve("MASTERCARD", "0008");
      click(openPayment(), R.id.button_card);
      // awaitReceipt returns as soon as any last receipt exists, so first wait until the last
      // receipt is no longer the PAX one.
      waitFor(() -> !byPax.getReceiptId().equals(new EetDb().getLastReceipt(main).getReceiptId()));
      Receipt byRenbeza = awaitReceipt();
      assertEquals(1230, renbeza.lastAmount());
      assertEquals(12.30, byRenbeza.getPaidBy1(), 0.001);
      assertTrue(byRenbeza.getComment(), byRenbeza.getComment().startsWith("MASTERCARD 0008"));
    } finally {
      pax.stop();
      renbeza.stop();
    }
  }

  @Test
  public void approved7PayAnswerIssuesReceiptWithItsCard() throws Exception {
    prefs().putBoolean("isPaymentCard", true).putString("cardTerminalType", "5").commit();
    // Registers the demo package's Main activity with a launcher filter, so the package manager
    // reports the app as installed.
    ComponentName sevenPay = new ComponentName(Terminal7Pay.PACKAGE_NAME_DEMO, Terminal7Pay.PACKAGE_NAME_DEMO + ".Main");
    IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
    launcher.addCategory(Intent.CATEGORY_LAUNCHER);
    shadowOf(main.getPackageManager()).addActivityIfNotPresent(sevenPay);
    shadowOf(main.getPackageManager()).addIntentFilterForActivity(sevenPay, launcher);

    // Clears earlier starts, so the intent taken next is the one the card click starts.
    shadowOf(main).clearNextStartedActivities();
    click(openPayment(), R.id.button_card);
    // peek leaves the recorded start in place; get below consumes it.
    waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
    ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
    // The request JSON carries the amount as the integer 1230.
    assertTrue(started.intent.getStringExtra("softpos_ecr").contains("\"transactionAmount\":1230"));
    // An answer with responseCode 0 under additionalData; its card type and number become the
    // start of the comment.
    shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("softpos_ecr",
        "{\"additionalData\":{\"responseCode\":0,\"cardType\":\"VISA\",\"cardNumber\":\"476173******0010\"}}"));
    Receipt issued = awaitReceipt();
    assertEquals(12.30, issued.getPaidBy1(), 0.001);
    assertTrue(issued.getComment(), issued.getComment().startsWith("VISA 476173******0010"));
  }

  @Test
  public void sevenPayAnswerWithoutResultIsNotTakenAsApproved() throws Exception {
    prefs().putBoolean("isPaymentCard", true).putString("cardTerminalType", "5").commit();
    ComponentName sevenPay = new ComponentName(Terminal7Pay.PACKAGE_NAME_DEMO, Terminal7Pay.PACKAGE_NAME_DEMO + ".Main");
    IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
    launcher.addCategory(Intent.CATEGORY_LAUNCHER);
    shadowOf(main.getPackageManager()).addActivityIfNotPresent(sevenPay);
    shadowOf(main.getPackageManager()).addIntentFilterForActivity(sevenPay, launcher);

    shadowOf(main).clearNextStartedActivities();
    DialogFragmentPayment payment = openPayment();
    click(payment, R.id.button_card);
    waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
    ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
    // an answer that carries no additionalData, so no responseCode
    shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("softpos_ecr",
        "{\"partnerID\":\"P1\",\"transactionAmount\":1230}"));
    // Lets the answer be processed before the checks.
    TestApp.idle();

    // An answer without a responseCode shows the dialogOk error, leaves the payment dialog open
    // and stores nothing.
    assertNotNull(main.getFragmentManager().findFragmentByTag("dialogOk"));
    assertTrue(payment.getDialog().isShowing());
    assertNull(new EetDb().getLastReceipt(main));
  }

  @Test
  public void depositAndWithdrawalThroughCashmaticTakeTheMachinesAmounts() throws Exception {
    CashmaticServer machine = startCashmatic();
    try {
      machine.insert(2000);
      // Deposit: Done is pressed once 20.00 shows, and the document takes that amount.
      assertEquals("20.00", cashmaticDocument(R.id.action_deposit, "20.00"));
      // all cash above the float: the 307.00 held before and the 20.00 deposited
      assertEquals("327.00", cashmaticDocument(R.id.action_withdraw, null));
    } finally {
      machine.stop();
    }
  }

  @Test
  public void premiumPaymentKindsStayRefusedBelowTheirLicence() {
    // Turns on four payment kinds whose buttons must show but stay disabled without their licence.
    prefs().putBoolean("isPaymentTicket", true).putBoolean("isPaymentVoucher", true).putBoolean("isPaymentRoomloan", true)
        .putBoolean("isPaymentOther", true).commit();
    Dialog dialog = openPayment().getDialog();
    for (int id : new int[] {R.id.button_tickets, R.id.button_vouchers, R.id.button_ROOMLOAN, R.id.button_OTHER}) {
      View button = dialog.findViewById(id);
      assertEquals(View.VISIBLE, button.getVisibility());
      assertFalse(button.isEnabled());
    }
  }

  /** The transfer button fills in what is left after the voucher: 12,30 less 5 is 7,30. */
  @Test
  public void transferButtonFillsOnlyWhatTheVoucherLeaves() {
    prefs().putBoolean("receivedAmount", true).putBoolean("isPaymentVoucher", true).putBoolean("isPaymentTransfer", true).commit();
    DialogFragmentPayment payment = openPayment();
    ((TextView) payment.getDialog().findViewById(R.id.editText_receivedVouchers)).setText("5");
    click(payment, R.id.button_TRANSFER);
    assertEquals("7.30", ((TextView) payment.getDialog().findViewById(R.id.editText_receivedTRANSFER)).getText().toString());
  }

  /** With 0,05 cash rounding the change shown is rounded down: 10,03 by card and 3,45 cash give 1,18 back, shown as 1,15. */
  @Test
  public void changeIsRoundedDownToTheCashStep() {
    prefs().putBoolean("receivedAmount", true).putBoolean("isPaymentCard", true).putString("cashRounding", "1").commit();
    DialogFragmentPayment payment = openPayment();
    TextView card = payment.getDialog().findViewById(R.id.editText_receivedCard);
    TextView change = payment.getDialog().findViewById(R.id.textView_return);
    ((TextView) payment.getDialog().findViewById(R.id.editText_receivedCash)).setText("3.45");
    card.setText("10.03");
    TestApp.idle();
    assertTrue(change.getText().toString(), change.getText().toString().endsWith(" 1.15"));
    // With 10.00 by card the excess is exactly 13.45 - 12.30 = 1.15, so both inputs show the same
    // change.
    card.setText("10.00");
    TestApp.idle();
    assertTrue(change.getText().toString(), change.getText().toString().endsWith(" 1.15"));
  }

  private static android.content.SharedPreferences.Editor prefs() {
    // Editor on the application's default shared preferences; callers chain their puts and end
    // with commit.
    return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
  }

  private DialogFragmentPayment openPayment() {
    // Each call builds a new dialog for a new 12.30 receipt and shows it on the support fragment
    // manager under the tag dialogPayment.
    DialogFragmentPayment payment = DialogFragmentPayment.newInstance(Fiscal.receipt("Pizza", 12.30));
    payment.show(main.getSupportFragmentManager(), "dialogPayment");
    TestApp.idle();
    return payment;
  }

  private static void click(DialogFragmentPayment payment, int id) {
    payment.getDialog().findViewById(id).performClick();
    // Idles so the work the click posts runs before the caller checks anything.
    TestApp.idle();
  }

  private static CashmaticServer startCashmatic() throws Exception {
    KeyStore tls = KeyStore.getInstance("PKCS12");
    // The same loopback key store the MQTT broker uses, loaded here for the machine server's TLS.
    try (InputStream in = PaymentsTest.class.getResourceAsStream("/loopback.p12")) {
      tls.load(in, "changeit".toCharArray());
    }
    CashmaticServer machine = new CashmaticServer(tls, "changeit".toCharArray(), "cashier", "1234");
    machine.start();
    // Enables the machine and gives the app its host together with the credentials the server was
    // built with.
    prefs().putBoolean("isCashmatic", true).putString("cashmaticHost", machine.getHost())
        .putString("cashmaticUser", "cashier").putString("cashmaticPassword", "1234").commit();
    return machine;
  }

  /**
   * Opens the special document from the main menu and plays the cash machine screen it starts, pressing Done once the
   * inserted amount shows (null: no Done); returns the amount the document takes from it.
   */
  private String cashmaticDocument(int menuItem, String insertedBeforeDone) throws Exception {
    shadowOf(main).clickMenuItem(menuItem);
    TestApp.idle();
    ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
    ActivityCashmatic cashmatic = Robolectric.buildActivity(ActivityCashmatic.class, started.intent).setup().get();
    // For a withdrawal (null) no button is pressed, and the screen must finish on its own.
    if (insertedBeforeDone != null) {
      waitFor(() -> insertedBeforeDone.equals(cashmatic.textviewInserted.getText().toString()));
      cashmatic.button.performClick();
    }
    waitFor(cashmatic::isFinishing);
    // Forwards whatever result code and intent the screen set, so a cancelled screen would reach
    // main as such.
    shadowOf(main).receiveResult(started.intent, shadowOf(cashmatic).getResultCode(), shadowOf(cashmatic).getResultIntent());
    TestApp.idle();
    // The special document is a support-library dialog tagged dialogSpecialReceipt, unlike the
    // platform dialogOk.
    androidx.fragment.app.DialogFragment document =
        (androidx.fragment.app.DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialogSpecialReceipt");
    String amount = ((TextView) document.getDialog().findViewById(R.id.editText_amount)).getText().toString();
    // Dismissed so that a later call finds its own document under the same tag.
    document.dismiss();
    TestApp.idle();
    return amount;
  }

  private Receipt awaitReceipt() throws Exception {
    long end = System.currentTimeMillis() + 30_000;
    // Unlike waitFor, this loop does not fail on timeout; the asserts below say why no receipt
    // came.
    while (new EetDb().getLastReceipt(main) == null && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    android.app.DialogFragment error = (android.app.DialogFragment) main.getFragmentManager().findFragmentByTag("dialogOk");
    // A showing error dialog means the payment failed, and its texts become the failure message.
    assertNull(error == null ? null : texts(error.getDialog()), error);
    Receipt issued = new EetDb().getLastReceipt(main);
    assertNotNull(issued);
    return issued;
  }

  /** Runs the main looper until the condition holds, at most 30 s. */
  private static void waitFor(BooleanSupplier condition) throws Exception {
    long end = System.currentTimeMillis() + 30_000;
    // The deadline is checked before each idle, so a condition already true returns at once, after
    // only the final idle.
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    // A final idle runs the work posted by whatever made the condition true.
    TestApp.idle();
  }

  private static String texts(Dialog dialog) {
    StringBuilder sb = new StringBuilder();
    // Walks the whole window from its decor view, so title, message and button labels are all
    // gathered.
    collect(dialog.getWindow().getDecorView(), sb);
    return sb.toString();
  }

  private static void collect(View view, StringBuilder sb) {
    // Buttons and edit texts extend TextView, so their labels and contents are included, each
    // followed by a newline.
    if (view instanceof TextView) {
      sb.append(((TextView) view).getText()).append('\n');
    }
    // Depth first: a parent's text comes before its children's, in child order.
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        collect(((ViewGroup) view).getChildAt(i), sb);
      }
    }
  }
}
