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
import androidx.fragment.app.DialogFragment;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Issue 6: the sales screen as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class ActivityMainTest {
  private final TimeZone zone = TimeZone.getDefault();

  @After
  public void restoreZone() {
    TimeZone.setDefault(zone);
  }

  @Test
  public void startShowsWaresCategoriesTotalAndFooter() {
    ActivityMain main = TestApp.startMain();

    List<String> texts = Screens.texts(main.getWindow().getDecorView());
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
    assertEquals("1.56 € spolu", main.getSupportActionBar().getTitle().toString());

    lineView(main, "Zmrzlina veľká").findViewById(R.id.editText_itemAmount).performClick();
    TestApp.idle();
    AlertDialog amount = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager()
        .findFragmentByTag("dialogAmount")).getDialog();
    ((EditText) amount.findViewById(R.id.editText)).setText("3");
    amount.findViewById(R.id.button_confirm).performClick();
    TestApp.idle();

    assertFalse(amount.isShowing());
    assertEquals("3", ((EditText) lineView(main, "Zmrzlina veľká").findViewById(R.id.editText_itemAmount))
        .getText().toString());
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
    assertNull(main.getSupportFragmentManager().findFragmentByTag("dialogPayment"));
    assertNull(new EetDb().getLastReceipt(main));
    assertEquals("0.68 € spolu", main.getSupportActionBar().getTitle().toString());
  }

  @Test
  public void eachMenuItemOpensItsScreen() {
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
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putBoolean("isSellers", true).commit();

    for (Map.Entry<Integer, Class<? extends Activity>> screen : screens.entrySet()) {
      String item = main.getResources().getResourceEntryName(screen.getKey());
      assertTrue(item, shadowOf(main).clickMenuItem(screen.getKey()));
      Intent started = shadowOf(main).getNextStartedActivity();
      assertEquals(item, screen.getValue().getName(), started == null ? null : started.getComponent().getClassName());
    }
  }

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
