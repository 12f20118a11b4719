/*
 * Drives seller accounts and PIN checks through the real activities under Robolectric on a
 * landscape tablet configuration. Sellers are added on ActivitySellers, then a fresh ActivityMain
 * asks for a seller PIN, and a receipt issued through Fiscal must carry the logged-in seller's id.
 * A second test shows that the settings menu starts ActivitySettings only after the admin PIN is
 * typed. Before each test the SellersHelper singleton is cleared; after each, the default time
 * zone is restored and Fiscal is torn down if it was set up.
 */
package cz.calnora.eet.babisjevul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Seller accounts, the seller's log-in on the sales screen and the PIN-guarded settings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class SellersTest {
  /**
   * Saved so tearDown can undo the switch to Slovak time made inside a test.
   */
  private final TimeZone zone = TimeZone.getDefault();
  /**
   * Set just before Fiscal.setUp, so tearDown calls Fiscal.tearDown only for a test that set it
   * up.
   */
  private boolean fiscal;

  /** SellersHelper keeps the sellers of the first start in a singleton; each test is a fresh install. */
  @Before
  public void freshSellers() throws Exception {
    // The static field is reached by reflection and set to null, so the next access builds the
    // sellers anew.
    Field instance = SellersHelper.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
  }

  @After
  public void tearDown() {
    TimeZone.setDefault(zone);
    if (fiscal) {
      Fiscal.tearDown();
    }
  }

  @Test
  public void sellersAreListedAndTheLoggedInOneGoesWithTheReceipt() throws Exception {
    // Turns the seller feature on before ActivityMain starts. commit writes synchronously, so the
    // activity reads the value at once.
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putBoolean("isSellers", true).commit();
    ActivityMain main = TestApp.startMain();
    shadowOf(main).clickMenuItem(R.id.action_sellers);
    ActivitySellers sellers = Screens.startNext(main, ActivitySellers.class);

    AlertDialog edit = addSeller(sellers, "Eva", "1111");
    edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    edit = addSeller(sellers, "Jan", "2222");
    edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    TestApp.idle();
    ListView list = sellers.findViewById(R.id.listView_sellers);
    // Each row shows id, name and PIN. Admin with id 0 exists from the first start, and the added
    // sellers get ids 1 and 2.
    assertEquals(Arrays.asList("0", "Admin", "1", "Eva", "1111", "2", "Jan", "2222"), Screens.texts(list));

    edit = addSeller(sellers, "Ivo", "2222");
    // A PIN already held by Jan disables OK, so the dialog cannot be confirmed and the list keeps
    // its three rows.
    assertFalse(edit.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    assertEquals(3, list.getAdapter().getCount());

    // receipts are issued in Slovak time
    TimeZone.setDefault(TimeZone.getTimeZone("Europe/Bratislava"));
    fiscal = true;
    // Fiscal is prepared only after the time zone is set, so the receipt below is issued in Slovak
    // time.
    Fiscal.setUp();
    main = TestApp.startMain();
    // The seller login dialog is shown on start once sellers are enabled. Typing Jan's PIN alone
    // closes it after idling; no button is pressed.
    AlertDialog login = dialog(main, "dialogSellersPin");
    ((EditText) login.findViewById(R.id.editText)).setText("2222");
    TestApp.idle();
    assertFalse(login.isShowing());
    assertEquals("Jan", main.getSupportActionBar().getSubtitle().toString());

    Screens.click(main, "Zmrzlina malá");
    // the licence level is 0 here: the receipt is issued as ActivityMain does once its check has passed
    Receipt receipt = new Receipt();
    receipt.setType(EetDb.RECEIPT_TYPE_NORMAL);
    receipt.setItems(main.getItems());
    Method sellerId = ActivityMain.class.getDeclaredMethod("getSellerId");
    sellerId.setAccessible(true);
    receipt.setSellerId((Integer) sellerId.invoke(main));
    assertEquals("", Fiscal.issue(main, receipt));

    Receipt stored = new EetDb().getLastReceipt(main);
    // 2 is Jan's id from the list above, so the stored receipt records the seller logged in on the
    // sales screen.
    assertEquals(2, stored.getSellerId());
  }

  @Test
  public void settingsOpenOnlyWithTheAdminPin() {
    // With an admin PIN stored, the settings menu entry opens a PIN dialog instead of starting
    // ActivitySettings directly.
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putString("pin", "1234").commit();
    ActivityMain main = TestApp.startMain();

    shadowOf(main).clickMenuItem(R.id.action_settings);
    TestApp.idle();
    AlertDialog pin = dialog(main, "settings");
    assertEquals(main.getString(R.string.Administrator_PIN), shadowOf(pin).getTitle().toString());
    ((EditText) pin.findViewById(R.id.editText)).setText("4321");
    TestApp.idle();
    assertTrue(pin.isShowing());
    assertNull(shadowOf(main).getNextStartedActivity());

    ((EditText) pin.findViewById(R.id.editText)).setText("1234");
    TestApp.idle();
    // The right PIN closes the dialog, and the next started activity is ActivitySettings.
    assertFalse(pin.isShowing());
    assertEquals(ActivitySettings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
  }

  /** Presses Add and fills the seller dialog. */
  private static AlertDialog addSeller(ActivitySellers sellers, String name, String pin) {
    // Opens the edit dialog and fills it, but does not confirm; the caller decides whether to
    // press OK or test that it is disabled.
    sellers.findViewById(R.id.button_add).performClick();
    TestApp.idle();
    AlertDialog dialog = dialog(sellers, "dialogEditSeller");
    ((EditText) dialog.findViewById(R.id.editText_name)).setText(name);
    ((EditText) dialog.findViewById(R.id.editText_pin)).setText(pin);
    return dialog;
  }

  private static AlertDialog dialog(AppCompatActivity activity, String tag) {
    // Looks up the support-library dialog fragment by tag and returns its dialog; a missing tag
    // yields null from findFragmentByTag and the cast chain then fails.
    return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
  }
}
