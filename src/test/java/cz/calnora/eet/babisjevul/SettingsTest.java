/*
 * Opens the settings screen from the main screen's menu and checks what its preferences change. It
 * covers the printed receipt's footer and line length, a complete backup exported and imported
 * again, the all-files access request, the licence check, and how text settings show their values.
 * start launches ActivityMain, follows the settings menu intent into ActivitySettings and keeps
 * the PreferenceScreen of its PreferenceFragment. Every test then finds preferences by key, title
 * or type through Screens and operates them as a user would. printedReceipt and storedWares give
 * before-and-after views for the assertions.
 */
package cz.calnora.eet.babisjevul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import cz.calnora.preference.EkasaLicensePreference;
import cz.calnora.preference.ExportPreference;
import cz.calnora.preference.ImportPreference;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The settings screen, reached from the main screen's menu, and what its settings change. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class SettingsTest {

  /**
   * The running sales screen. The footer test adds lines to it and reads them back for a receipt.
   */
  private ActivityMain main;
  /**
   * Kept so the footer test can hand the settings result back to main for this same request.
   */
  private Intent settingsIntent;
  private ActivitySettings settings;
  private PreferenceScreen screen;
  /**
   * The default shared preferences where the settings screen stores its values; tests read stored
   * values from here directly.
   */
  private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

  @Before
  public void start() {
    // Shared storage must exist before the activities start, since the export and import tests
    // write backup files to it.
    Screens.sharedStorage();
    main = TestApp.startMain();
    settingsIntent = Screens.menuOfMain(main, R.id.action_settings);
    assertEquals(ActivitySettings.class.getName(), settingsIntent.getComponent().getClassName());
    settings = TestApp.start(ActivitySettings.class, settingsIntent);
    // The preference hierarchy of the fragment that ActivitySettings places in
    // android.R.id.content. Every lookup and tap in the tests goes through this screen.
    screen = ((PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content)).getPreferenceScreen();
  }

  private Preference byKey(String key) {
    // Searches nested screens too, and returns null when no preference has the key.
    return Screens.preference(screen, p -> key.equals(p.getKey()));
  }

  private Preference byTitle(Class<?> type, String title) {
    // Matches type and title together, since backup entries of different kinds can share the
    // search space.
    return Screens.preference(screen, p -> type.isInstance(p) && title.equals(String.valueOf(p.getTitle())));
  }

  /** The receipt the sales screen makes of its lines (ActivityMain.processReceipt), as the printer gets it. */
  private String printedReceipt() {
    Receipt receipt = new Receipt();
    receipt.setType(EetDb.RECEIPT_TYPE_NORMAL);
    // The lines are copied, so the receipt does not share the list main keeps for its sales
    // screen.
    receipt.setItems(new ArrayList<>(main.getItems()));
    receipt.setDatetime();
    receipt.setNumber("1");
    // Builds the receipt text with the current configuration, so footer and line length changes
    // show up on the next call.
    return ReceiptHelper.getReceiptPrintByConfig(main, receipt);
  }

  /**
   * Returns the length of the longest line. For example, "ab\ncde" gives 3.
   */
  private static int widest(String text) {
    int widest = 0;
    for (String line : text.split("\n")) {
      widest = Math.max(widest, line.length());
    }
    return widest;
  }

  private static List<String> storedWares() {
    List<String> rows = new ArrayList<>();
    // Type 2 rows come first, then type 1, so two calls over unchanged data give equal lists that
    // can be compared directly.
    for (int type = 2; type >= 1; type--) {
      for (Item item : new EetDb().getItemsByType(RuntimeEnvironment.getApplication(), type)) {
        rows.add(item.type + " " + item.itemId + "/" + item.parentId + " " + item.name + " " + item.price + " " + item.vat);
      }
    }
    return rows;
  }

  @Test
  public void footerAndLineLengthChangeTheNextPrintedReceipt() {
    // Tapping the ware button puts a Termobox line on the sales screen, so the receipt has an
    // item.
    Screens.withText(main.getWindow().getDecorView(), "Termobox").performClick();
    TestApp.idle();
    String before = printedReceipt();
    assertTrue(before, before.contains("Termobox"));
    assertTrue(before, before.contains(main.getString(R.string.Thanks_for_your_visit)));
    // Every printed line fits the configured length, and at least one line uses all of it.
    assertEquals(before, Configuration.getLineLength(main), widest(before));

    Screens.enter(screen, (EditTextPreference) byKey("receiptFooter"), "Príďte zas!");
    Screens.enter(screen, (EditTextPreference) byKey("lineLength"), "40");
    settings.finish();
    // The settings screen is finished and its RESULT_OK is delivered to main, as happens when a
    // user goes back.
    shadowOf(main).receiveResult(settingsIntent, Activity.RESULT_OK, null);
    TestApp.idle();

    String after = printedReceipt();
    assertTrue(after, after.contains("Príďte zas!"));
    assertFalse(after, after.contains(main.getString(R.string.Thanks_for_your_visit)));
    // The new length 40 is now the width of the widest printed line.
    assertEquals(after, 40, widest(after));
  }

  @Test
  public void importOfTheCompleteBackupBringsTheExportedValuesBack() {
    Screens.allFilesAccess(true);
    // The footer and wares are captured before export, so the restored values can be compared with
    // them after import.
    String footer = Configuration.getReceiptFooter(settings);
    List<String> wares = storedWares();
    Screens.tap(screen, byTitle(ExportPreference.class, settings.getString(R.string.Complete_backup)));
    Screens.waitFor(() -> settings.getFragmentManager().findFragmentByTag("dialogOk") != null);
    // Exactly one file whose name starts with zaloha_ must be written to shared storage by the
    // complete backup.
    File[] zips = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.startsWith("zaloha_"));
    assertEquals(1, zips.length);
    assertTrue(Screens.lastAlertMessage(), Screens.lastAlertMessage().startsWith(
        settings.getString(R.string.File_successfully_created)));

    // The footer is changed and every type 1 item deleted between export and import, so the import
    // has something to restore.
    Screens.enter(screen, (EditTextPreference) byKey("receiptFooter"), "Iná päta");
    new EetDb().deleteItemsByType(settings, 1);
    assertEquals("Iná päta", Configuration.getReceiptFooter(settings));

    // The import entry is found by its literal Slovak title, not a string resource.
    Screens.tap(screen, byTitle(ImportPreference.class, "Obnoviť kompletnú zálohu"));
    Screens.pickFile(settings, zips[0].getName());
    // The import reports through a fragment tagged dialog, while the export used dialogOk.
    Screens.waitFor(() -> settings.getFragmentManager().findFragmentByTag("dialog") != null);
    assertTrue(Screens.lastAlertMessage(), Screens.lastAlertMessage().contains("OK"));
    assertEquals(footer, Configuration.getReceiptFooter(settings));
    // The restored wares must match in content and in order.
    assertEquals(wares, storedWares());
  }

  @Test
  public void withoutAllFilesAccessTheExportAsksAndGoesOnOnceGranted() {
    // Access is denied, so the export first asks for it instead of writing.
    Screens.allFilesAccess(false);
    Screens.tap(screen, byTitle(ExportPreference.class, settings.getString(R.string.Backup_of_settings)));
    Intent asked = shadowOf(settings).getNextStartedActivityForResult().intent;
    // The export starts the system screen for managing all-files access and waits for its result;
    // no success dialog appears yet.
    assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, asked.getAction());
    assertNull(settings.getFragmentManager().findFragmentByTag("dialogOk"));

    Screens.allFilesAccess(true);
    // Access is granted before the result is delivered, so the export resumes and writes one
    // nastavenia_ file.
    shadowOf(settings).receiveResult(asked, Activity.RESULT_OK, null);
    Screens.waitFor(() -> settings.getFragmentManager().findFragmentByTag("dialogOk") != null);
    assertEquals(1, Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.startsWith("nastavenia_")).length);
  }

  @Test
  public void theLicenceShowsLevelZeroAndTheRefusal() {
    Preference licence = Screens.preference(screen, p -> p instanceof EkasaLicensePreference);
    // The stored licence value is read before the check, to prove afterwards that a failed check
    // leaves it as it was.
    String stored = prefs.getString("ekasaLicense", "");
    Screens.tap(screen, licence);
    Screens.waitFor(() -> settings.getFragmentManager().findFragmentByTag("dialogOk") != null);

    // The summary reports no active licence, and the alert starts with the check-failed text.
    assertTrue(String.valueOf(licence.getSummary()), String.valueOf(licence.getSummary()).contains(
        settings.getString(R.string.Active_license) + ": " + settings.getString(R.string.None) + "."));
    assertTrue(Screens.lastAlertMessage(), Screens.lastAlertMessage().startsWith(settings.getString(R.string.License_check_failed)));
    assertEquals(stored, prefs.getString("ekasaLicense", ""));
    // With the check refused, the licence level stays at 0.
    assertEquals(0, DataHelper.getLicenseLevel(settings));
  }

  @Test
  public void aTextSettingKeepsAValueItsRegexRefusesAndShowsTheFailingPartInRed() {
    EditTextPreference ico = (EditTextPreference) byKey("ico");
    // A value the ico rule refuses is still stored as typed; the summary only marks it.
    Screens.enter(screen, ico, "12ab");
    assertEquals("12ab", prefs.getString("ico", ""));
    Spanned summary = (Spanned) ico.getSummary();
    assertEquals("12ab", summary.toString());
    ForegroundColorSpan[] red = summary.getSpans(0, summary.length(), ForegroundColorSpan.class);
    // One red span covers the whole refused value 12ab. The expected colour is compared as a raw
    // int.
    assertEquals(1, red.length);
    assertEquals(-769226, red[0].getForegroundColor());
    assertEquals("12ab", summary.subSequence(summary.getSpanStart(red[0]), summary.getSpanEnd(red[0])).toString());

    Screens.enter(screen, ico, "12345678");
    assertEquals("12345678", prefs.getString("ico", ""));
    CharSequence valid = ico.getSummary();
    // A value the rule accepts gets a summary with no colour span, whether or not it is Spanned.
    assertFalse(valid instanceof Spanned && ((Spanned) valid).getSpans(0, valid.length(), ForegroundColorSpan.class).length > 0);
  }

  @Test
  public void aValueWhoseValidPartComesLastIsStillShownInRed() {
    EditTextPreference ico = (EditTextPreference) byKey("ico");
    // The last eight characters are digits, yet the whole value is still one red span, not just
    // the leading ab.
    Screens.enter(screen, ico, "ab12345678");
    Spanned summary = (Spanned) ico.getSummary();
    ForegroundColorSpan[] red = summary.getSpans(0, summary.length(), ForegroundColorSpan.class);
    assertEquals(1, red.length);
    assertEquals("ab12345678", summary.subSequence(summary.getSpanStart(red[0]), summary.getSpanEnd(red[0])).toString());
  }

  /** The update row shows the app's version. */
  @Test
  public void theUpdateRowShowsTheAppsVersion() {
    Preference update = Screens.preference(screen, p -> p instanceof cz.calnora.preference.EkasaUpdatePreference);
    // The summary is read after getView with a throwaway FrameLayout parent, as the list does when
    // it shows the row.
    update.getView(null, new android.widget.FrameLayout(settings)); // the row as its list shows it
    assertTrue(String.valueOf(update.getSummary()), String.valueOf(update.getSummary()).contains("Vaša verzia 4.02.00 z "));
  }

  /** A URL shows as text and passes its rule; a PIN shows as bullets, never red. */
  @Test
  public void aUrlShowsAsTextAndAPinAsBulletsWithoutRed() {
    EditTextPreference url = (EditTextPreference) byKey("nexoUrl");
    Screens.enter(screen, url, "http://127.0.0.1:7500");
    assertEquals("http://127.0.0.1:7500", String.valueOf(url.getSummary()));
    // The URL summary is the entered text as a plain, unspanned CharSequence, so it carries no red
    // mark.
    assertFalse(url.getSummary() instanceof Spanned);

    EditTextPreference pin = (EditTextPreference) byKey("pin");
    Screens.enter(screen, pin, "1234");
    // The PIN summary shows one bullet per character, four for 1234, and is never marked red.
    assertEquals("••••", String.valueOf(pin.getSummary()));
    assertFalse(pin.getSummary() instanceof Spanned);
  }
}
