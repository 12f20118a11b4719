/*
 * Robolectric tests of the main sales screen. They cover what the first start shows, how ware
 * clicks, the amount dialog and the voucher and item-type dialogs build lines and the total, and
 * that each menu item opens its screen. They also cover that the lines survive a rebuilt activity,
 * that the licence check refuses a receipt, and that a fresh install asks for the country first.
 * Most tests start the screen with TestApp.startMain. The rebuild and fresh-install tests call
 * initProviders and then Robolectric.buildActivity, so they keep the controller. Preferences are
 * committed before the screen starts. The default time zone and the Chdu singleton are reset after
 * use because both outlive a single test.
 */
package cz.calnora.eet.babisjevul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import androidx.fragment.app.DialogFragment;
import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import sk.meldelor.ekasa.chdu.Chdu;

/** The sales screen as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class ActivityMainTest {
  /**
   * Saved at construction so restoreZone can put it back after each test, since setDefault changes
   * the zone for the whole JVM.
   */
  private final TimeZone zone = TimeZone.getDefault();

  @After
  public void restoreZone() {
    TimeZone.setDefault(zone);
  }

  /** A start after a crash that left the internal CHDU's serial file empty still opens the internal CHDU. */
  @Test
  public void internalChduWithAnEmptySerialFileOpensAtStart() throws Exception {
    // Slovakia as the state and the internal device as the CHDU, both read by Configuration.init
    // below.
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putInt("state", Configuration.STATE_SK).putString("chduDeviceId", "Internal").commit();
    Configuration.init(RuntimeEnvironment.getApplication());
    File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "chdu");
    dir.mkdirs();
    // createNewFile leaves the file at zero bytes, and does nothing if a file already exists
    // there.
    new File(dir, "serial").createNewFile();
    // Stopped first, so isInitialized can only be true if the start itself opened the device.
    Chdu.getInstance().stop();
    try {
      TestApp.startMain();

      assertTrue(Chdu.getInstance().isInitialized());
    } finally {
      // Stopped again even when an assertion fails, so the singleton does not stay open into later
      // tests.
      Chdu.getInstance().stop();
    }
  }

  @Test
  public void startShowsWaresCategoriesTotalAndFooter() {
    ActivityMain main = TestApp.startMain();

    List<String> texts = Screens.texts(main.getWindow().getDecorView());
    // Each text is checked on its own, so a failure names the missing one together with everything
    // that is shown.
    String[] shown = {"0.00 € spolu", "Hlavné", "Nápoje", "Alkoholické nápoje",
        "Zmrzlina malá", "0.68", "Ľadová triešť", "Tovar", "Zmazať", "Tlačiť doklad"};
    for (String text : shown) {
      assertTrue(text + " in " + texts, texts.contains(text));
    }
  }

  @Test
  public void twoWaresAndAnAmountMakeTheTotal() {
    ActivityMain main = TestApp.startMain();

    Screens.click(main, "Zmrzlina malá");
    Screens.click(main, "Zmrzlina veľká");
    // 0.68 for the small one plus 0.88 for the large one.
    assertEquals("1.56 € spolu", main.getSupportActionBar().getTitle().toString());

    // Clicking the amount field on the large one's line opens the amount dialog.
    lineView(main, "Zmrzlina veľká").findViewById(R.id.editText_itemAmount).performClick();
    TestApp.idle();
    AlertDialog amount = dialog(main, "dialogAmount");
    ((EditText) amount.findViewById(R.id.editText)).setText("3");
    amount.findViewById(R.id.button_confirm).performClick();
    TestApp.idle();

    assertFalse(amount.isShowing());
    assertEquals("3", ((EditText) lineView(main, "Zmrzlina veľká").findViewById(R.id.editText_itemAmount))
        .getText().toString());
    // 0.68 + 3 × 0.88 = 3.32.
    assertEquals("3.32 € spolu", main.getSupportActionBar().getTitle().toString());
    assertTrue(main.findViewById(R.id.button_done).isEnabled());
  }

  /** The licence level is 0 here: the receipt is refused with the check's own message and kept on the screen. */
  @Test
  public void licenceCheckRefusesTheReceipt() {
    TimeZone.setDefault(TimeZone.getTimeZone("Europe/Bratislava"));
    ActivityMain main = TestApp.startMain();
    Screens.click(main, "Zmrzlina malá");

    Screens.click(main, main.getString(R.string.Print_receipt));

    AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(main.getString(R.string.Registration_required), shadowOf(shown).getMessage().toString());
    // No payment dialog, no stored receipt and the unchanged 0.68 total together show that the
    // refusal came before anything was issued.
    assertNull(main.getSupportFragmentManager().findFragmentByTag("dialogPayment"));
    assertNull(new EetDb().getLastReceipt(main));
    assertEquals("0.68 € spolu", main.getSupportActionBar().getTitle().toString());
  }

  @Test
  public void eachMenuItemOpensItsScreen() {
    // LinkedHashMap keeps insertion order, so the items are clicked in this order and the first
    // broken one is the one reported.
    Map<Integer, Class<? extends Activity>> screens = new LinkedHashMap<>();
    screens.put(R.id.action_receipts, ActivityReceipts.class);
    screens.put(R.id.action_reports, ActivityReports.class);
    screens.put(R.id.action_statements, ActivityStatements.class);
    screens.put(R.id.action_orders, ActivityOrders.class);
    screens.put(R.id.action_calculator, ActivityCalculator.class);
    screens.put(R.id.action_wares, ActivityWares2.class);
    screens.put(R.id.action_sellers, ActivitySellers.class);
    screens.put(R.id.action_edit_tables, ActivityEditTables.class);
    screens.put(R.id.action_chdu, ActivityChdu.class);
    screens.put(R.id.action_checker, ActivityChecker.class);
    screens.put(R.id.action_http_server, ActivityHttpServer.class);
    screens.put(R.id.action_settings, ActivitySettings.class);
    ActivityMain main = TestApp.startMain();
    // Turned on after the start but before any menu item is clicked.
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putBoolean("isSellers", true).commit();

    for (Map.Entry<Integer, Class<? extends Activity>> screen : screens.entrySet()) {
      String item = main.getResources().getResourceEntryName(screen.getKey());
      // clickMenuItem reports whether the item was handled, and the resource entry name makes a
      // failure readable.
      assertTrue(item, shadowOf(main).clickMenuItem(screen.getKey()));
      // getNextStartedActivity takes the intent off the queue, so the next round does not see it
      // again. A null result fails the assertion with the item's name.
      Intent started = shadowOf(main).getNextStartedActivity();
      assertEquals(item, screen.getValue().getName(), started == null ? null : started.getComponent().getClassName());
    }
  }

  /** The lines stay as they were when the screen is rebuilt (after the settings, or on turning). */
  @Test
  public void linesSurviveTheScreenBeingRebuilt() {
    TestApp.initProviders();
    // setup moves the activity through create, start and resume. The controller is kept so that
    // recreate can rebuild the same activity.
    ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
    Screens.click(controller.get(), "Zmrzlina malá");
    Screens.click(controller.get(), "Zmrzlina malá");
    Screens.click(controller.get(), "Zmrzlina veľká");
    // Destroys and rebuilds the activity as a configuration change does, and get then returns the
    // new instance.
    controller.recreate();
    ActivityMain main = controller.get();
    // amount is a double, so two clicks read 2.0, and the total is 2 × 0.68 + 0.88 = 2.24.
    assertEquals("[Zmrzlina malá 2.0, Zmrzlina veľká 1.0]", lines(main));
    assertEquals("2.24 € spolu", main.getSupportActionBar().getTitle().toString());
  }

  /** A VAT payer's 0 % line gets the item-type dialog with the special regulation "OD" preset. */
  @Test
  public void itemTypeOfAZeroVatLineDefaultsToOD() {
    taxable();
    ActivityMain main = TestApp.startMain();
    // A 0 % line added directly, with isTaxable committed before the start.
    main.addItem(new Item("Kniha", 1, 5.00, 0));
    shadowOf(main).clickMenuItem(R.id.action_item_type);
    TestApp.idle();
    AlertDialog dialog = dialog(main, "dialogEkasaEditItem");
    assertTrue(((RadioButton) dialog.findViewById(R.id.radioButton_OD)).isChecked());
    // Accepting the preset choice stores OD on the line.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    TestApp.idle();
    assertEquals("OD", main.getItems().get(0).specialRegulation);
  }

  /** The voucher is booked at the VAT rate the user picks, 0 % included. */
  @Test
  public void voucherTakesTheZeroVatPicked() {
    taxable();
    ActivityMain main = TestApp.startMain();
    shadowOf(main).clickMenuItem(R.id.action_voucher);
    TestApp.idle();
    AlertDialog dialog = dialog(main, "dialogVoucher");
    ((EditText) dialog.findViewById(R.id.editText_price)).setText("5");
    ((EditText) dialog.findViewById(R.id.editText_voucherNumber)).setText("77");
    ((RadioButton) dialog.findViewById(R.id.radioButton_zero_vat)).setChecked(true);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    TestApp.idle();
    // The voucher line is found by its item type VP, and get fails the test if none was added.
    Item voucher = main.getItems().stream().filter(item -> "VP".equals(item.itemType)).findFirst().get();
    // Price and rate are compared together: the 5 typed is booked as -5.0 and the picked zero rate
    // as 0.0.
    assertEquals(Arrays.asList(-5.0, 0.0), Arrays.asList(voucher.price, voucher.vat));
  }

  /** On a fresh install (state stored as 0) only the country dialog shows; its choice opens the screen. */
  @Test
  public void freshInstallAsksForTheCountryFirst() {
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("state", 0).commit();
    TestApp.initProviders();
    ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
    // The country dialog is found by its fragment tag, and a missing fragment fails here with a
    // NullPointerException.
    DialogFragment states = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("dialogStates");
    assertTrue(states.getDialog().isShowing());
    ((RadioButton) states.getDialog().findViewById(R.id.radioButton_stateSK)).setChecked(true);
    ((AlertDialog) states.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    TestApp.idle();
    // Choosing SK sets the static Configuration.STATE, and once the dialog is accepted the wares
    // appear on the screen.
    assertEquals(Configuration.STATE_SK, Configuration.STATE);
    assertTrue(Screens.texts(controller.get().getWindow().getDecorView()).contains("Zmrzlina malá"));
  }

  /** The dialog of the main screen's dialog fragment with this tag. */
  private static AlertDialog dialog(ActivityMain main, String tag) {
    // Throws a NullPointerException if no fragment has the tag, and a ClassCastException if its
    // dialog is not an AlertDialog.
    return (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
  }

  private static void taxable() {
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("isTaxable", true).commit();
  }

  /**
   * Names and amounts of the lines that have a non-empty name, for example [Zmrzlina malá 2.0,
   * Zmrzlina veľká 1.0]. Unnamed lines are left out.
   */
  private static String lines(ActivityMain main) {
    List<String> lines = new java.util.ArrayList<>();
    for (Item item : main.getItems()) {
      if (!item.name.isEmpty()) lines.add(item.name + " " + item.amount);
    }
    return lines.toString();
  }

  /**
   * Finds the row whose view tag is the Item with that name. The first match is returned, and a
   * missing line fails the test.
   */
  private static View lineView(ActivityMain main, String name) {
    ViewGroup lines = main.findViewById(R.id.linearLayout_items);
    for (int i = 0; i < lines.getChildCount(); i++) {
      Object item = lines.getChildAt(i).getTag();
      if (item instanceof Item && name.equals(((Item) item).name)) {
        return lines.getChildAt(i);
      }
    }
    throw new AssertionError("no line " + name);
  }
}
