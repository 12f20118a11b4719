/*
 * Robolectric test of the calculator opened from the main screen's menu. It checks that amounts
 * typed on the calculator's keys become lines under the user buttons, with the running total in
 * the action-bar title. It also checks that paying is stopped by the licence check, and that a
 * payment dialog built for those lines shows their total on the cash button. The default time zone
 * is changed for the test and put back by restoreZone.
 */
package cz.calnora.eet.babisjevul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.widget.Button;
import androidx.fragment.app.DialogFragment;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The calculator reached from the sales screen's menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class ActivityCalculatorTest {
  /**
   * Captured when the test instance is built so restoreZone can undo setDefault, which changes the
   * zone for the whole JVM and would otherwise carry over into later tests.
   */
  private final TimeZone zone = TimeZone.getDefault();

  @After
  public void restoreZone() {
    TimeZone.setDefault(zone);
  }

  @Test
  public void typedAmountsBecomeLinesOfTheUserButtons() {
    TimeZone.setDefault(TimeZone.getTimeZone("Europe/Bratislava"));
    // commit writes synchronously, so both flags are in place before the main screen starts.
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putBoolean("confirm", true).putBoolean("isTaxable", true).commit();
    ActivityMain main = TestApp.startMain();
    shadowOf(main).clickMenuItem(R.id.action_calculator);
    ActivityCalculator calc = Screens.startNext(main, ActivityCalculator.class);
    List<ActivityCalculator.UserButton> buttons = Configuration.getCalcUserButtons(calc);
    ActivityCalculator.UserButton first = buttons.get(0);
    ActivityCalculator.UserButton second = buttons.get(1);

    // Typed with a comma as the decimal separator, and the line shows it as 12.50.
    type(calc, "1", "2", ",", "5", "0");
    Screens.click(calc, first.label);
    assertEquals(Arrays.asList(first.label + "   12.50 €   " + DataHelper.normalizeNumber(first.vat) + " %"), lines(calc));
    assertEquals("12.50 € spolu", calc.getSupportActionBar().getTitle().toString());

    type(calc, "7");
    // The second click, with nothing typed, adds no line, so two lines remain and the total stays
    // at 12.50 + 7 = 19.50.
    Screens.click(calc, second.label);
    Screens.click(calc, second.label);
    assertEquals(2, lines(calc).size());
    assertEquals("19.50 € spolu", calc.getSupportActionBar().getTitle().toString());

    // the licence level is 0 here: paying stops at the licence check
    Screens.click(calc, calc.getString(R.string.Print_receipt));
    assertEquals(calc.getString(R.string.Registration_required),
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    assertNull(calc.getSupportFragmentManager().findFragmentByTag("dialogPayment"));

    // behind the check: the payment dialog on the calculator with its lines
    Receipt receipt = new Receipt();
    receipt.setType(EetDb.RECEIPT_TYPE_NORMAL);
    receipt.setItems(Arrays.asList(new Item(first.label, 1, 12.5, first.vat), new Item(second.label, 1, 7, second.vat)));
    // Shown under the same tag that was found empty above, so the lookup below can only find this
    // instance.
    DialogFragmentPayment.newInstance(receipt).show(calc.getSupportFragmentManager(), "dialogPayment");
    // show only commits a fragment transaction, and the idle step lets it run before the fragment
    // is looked up.
    TestApp.idle();
    AlertDialog payment = (AlertDialog) ((DialogFragment) calc.getSupportFragmentManager()
        .findFragmentByTag("dialogPayment")).getDialog();
    assertEquals(calc.getString(R.string.By_cash) + " 19.50 €",
        ((Button) payment.findViewById(R.id.button_cash)).getText().toString());
  }

  /**
   * Clicks each key label in the order given, as a user would type them.
   */
  private static void type(ActivityCalculator calc, String... keys) {
    for (String key : keys) {
      Screens.click(calc, key);
    }
  }

  private static List<String> lines(ActivityCalculator calc) {
    return Screens.texts(calc.findViewById(R.id.listView_items));
  }
}
