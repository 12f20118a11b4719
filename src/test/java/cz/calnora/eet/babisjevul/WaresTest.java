package cz.calnora.eet.babisjevul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import androidx.fragment.app.DialogFragment;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import stubs.PosexpertServer;

/** The wares editor, reached from the main screen's menu, and what the sales screen shows of it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class WaresTest {

  private ActivityMain main;
  /**
   * Kept from openWares, because receiveResult below needs the intent the main screen started in
   * order to match its request.
   */
  private Intent waresIntent;

  @Before
  public void start() {
    // a VAT payer who keys wares by code
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putBoolean("isTaxable", true).putBoolean("isCodeSupported", true).commit();
    // Storage is prepared before the main screen starts. The backup and import tests read and
    // write files in external storage.
    Screens.sharedStorage();
    Screens.allFilesAccess(true);
    main = TestApp.startMain();
  }

  private ActivityWares2 openWares() {
    // The menu only yields the intent, because Robolectric records started activities without
    // launching them. Its target is checked and the activity is started by hand.
    waresIntent = Screens.menuOfMain(main, R.id.action_wares);
    assertEquals(ActivityWares2.class.getName(), waresIntent.getComponent().getClassName());
    return TestApp.start(ActivityWares2.class, waresIntent);
  }

  private static Dialog openEditor(ActivityWares2 wares) {
    wares.findViewById(R.id.fab).performClick();
    TestApp.idle();
    // If no fragment has this tag, this throws NullPointerException, meaning the button showed no
    // editor.
    return ((DialogFragment) wares.getSupportFragmentManager().findFragmentByTag("dialogEditWare")).getDialog();
  }

  private static void type(Dialog editor, int id, String text) {
    ((EditText) editor.findViewById(id)).setText(text);
  }

  /** Fills a new ware in the editor; the VAT is picked from the editor's list. */
  private static Dialog fillWare(ActivityWares2 wares, String name, String code, String price, String vat) {
    Dialog editor = openEditor(wares);
    type(editor, R.id.editText_itemName, name);
    type(editor, R.id.editText_itemCode, code);
    type(editor, R.id.editText_itemPrice, price);
    editor.findViewById(R.id.editText_usedVat).performClick();
    TestApp.idle();
    AlertDialog vats = Screens.lastAlert();
    ListView choices = vats.getListView();
    // The VAT is chosen by its shown text. With no match nothing is clicked, and the check below
    // fails with the field's old text.
    for (int i = 0; i < choices.getAdapter().getCount(); i++) {
      if (vat.equals(choices.getAdapter().getItem(i).toString())) {
        shadowOf(vats).clickOnItem(i);
      }
    }
    TestApp.idle();
    assertEquals(vat, ((EditText) editor.findViewById(R.id.editText_usedVat)).getText().toString());
    return editor;
  }

  private static void tapRow(ActivityWares2 wares, String name) {
    for (int i = 0; i < wares.listWares.size(); i++) {
      if (name.equals(wares.listWares.get(i).name)) {
        ListView list = wares.findViewById(R.id.listView_wares);
        // The ware's index in listWares serves as both its list position and its id.
        list.performItemClick(null, i, i);
        TestApp.idle();
        return;
      }
    }
    throw new AssertionError("no row " + name);
  }

  private static List<String> storedWares() {
    List<String> rows = new ArrayList<>();
    // Categories (type 2) come before wares (type 1). A row reads type, id/parent, name, code,
    // price, VAT and colour, e.g. "1 1/7 Rožok 301 0.12 19.0 #4CAF50". A category's empty code
    // leaves two spaces.
    for (int type = 2; type >= 1; type--) {
      for (Item item : new EetDb().getItemsByType(RuntimeEnvironment.getApplication(), type)) {
        rows.add(item.type + " " + item.itemId + "/" + item.parentId + " " + item.name + " " + item.code + " "
            + item.price + " " + item.vat + " " + item.color);
      }
    }
    return rows;
  }

  private ActivityWares2 addFruit() {
    ActivityWares2 wares = openWares();
    Dialog editor = openEditor(wares);
    editor.findViewById(R.id.radioButton_isCategory).performClick();
    type(editor, R.id.editText_itemName, "Ovocie");
    editor.findViewById(R.id.button_save).performClick();
    TestApp.idle();
    // The tap opens the category, so the two wares below go inside it and the list then shows only
    // them.
    tapRow(wares, "Ovocie");

    fillWare(wares, "Jablko", "201", "1.20", "19").findViewById(R.id.button_save).performClick();
    fillWare(wares, "Hruška", "202", "0.9", "5").findViewById(R.id.button_save).performClick();
    TestApp.idle();
    return wares;
  }

  @Test
  public void addedCategoryAndWaresShowOnTheSalesButtons() {
    ActivityWares2 wares = addFruit();
    assertEquals(2, wares.listWares.size());
    Item pear = wares.listWares.get(1);
    assertEquals("Hruška 202 0.9 5.0", pear.name + " " + pear.code + " " + pear.price + " " + pear.vat);

    wares.finish();
    // Robolectric does not pass a finished activity's result back, so it is handed to the main
    // screen here.
    shadowOf(main).receiveResult(waresIntent, Activity.RESULT_OK, null);
    TestApp.idle();
    Screens.withText(main.getWindow().getDecorView(), "Ovocie").performClick();
    TestApp.idle();
    List<String> texts = Screens.texts(main.getWindow().getDecorView());
    // The sales buttons show prices with two decimals: 0.9 as typed appears as 0.90.
    assertTrue(texts.toString(), texts.contains("Jablko") && texts.contains("1.20"));
    assertTrue(texts.toString(), texts.contains("Hruška") && texts.contains("0.90"));

    // a tap on the button puts the ware on the receipt at its price and VAT
    Screens.withText(main.getWindow().getDecorView(), "Hruška").performClick();
    TestApp.idle();
    Item line = main.getItems().get(0);
    assertEquals("Hruška 0.9 5.0", line.name + " " + line.price + " " + line.vat);
  }

  @Test
  public void aSecondWareWithAnExistingCodeIsRefused() {
    ActivityWares2 wares = addFruit();
    // Code 201 already belongs to Jablko, so both save buttons stay disabled.
    Dialog editor = fillWare(wares, "Slivka", "201", "2", "19");
    assertFalse(editor.findViewById(R.id.button_save).isEnabled());
    assertFalse(editor.findViewById(R.id.button_saveAndNew).isEnabled());
    // a free code lets the ware in
    type(editor, R.id.editText_itemCode, "203");
    assertTrue(editor.findViewById(R.id.button_save).isEnabled());
    editor.findViewById(R.id.button_save).performClick();
    TestApp.idle();
    assertEquals(3, wares.listWares.size());
  }

  @Test
  public void exportedCsvImportsBackToTheSameWares() throws Exception {
    ActivityWares2 wares = addFruit();
    List<String> before = storedWares();
    Screens.menu(wares, R.string.Wares_backup);
    File[] files = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.startsWith("zbozi_"));
    // Exactly one export must exist, so files[0] is this backup.
    assertEquals(1, files.length);
    assertTrue(Screens.lastAlertMessage(), Screens.lastAlertMessage().contains(files[0].getName()));

    Screens.menu(wares, R.string.Delete_all_wares);
    Screens.lastAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    TestApp.idle();
    assertTrue(storedWares().isEmpty());

    Screens.menu(wares, R.string.Import_wares);
    Screens.pickFile(wares, files[0].getName());
    // The count covers the category and both wares: 3.
    assertEquals(wares.getString(R.string.Items_read_) + before.size(), Screens.lastAlertMessage());
    // Ids and parent ids must come back unchanged too, since the rows include them.
    assertEquals(before, storedWares());
    assertTrue(wares.listWares.stream().anyMatch(item -> "Ovocie".equals(item.name)));
  }

  @Test
  public void anImportWithACodeTwiceIsRefusedWithTheCodesMessage() throws Exception {
    ActivityWares2 wares = addFruit();
    List<String> before = storedWares();
    Screens.menu(wares, R.string.Wares_backup);
    File export = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.startsWith("zbozi_"))[0];
    StringBuilder csv = new StringBuilder();
    for (String line : Files.readAllLines(export.toPath(), StandardCharsets.UTF_8)) {
      // The pear's row takes the apple's code 201.
      csv.append(line.contains("Hruška") ? line.replace("202", "201") : line).append('\n');
    }
    File doubled = new File(export.getParentFile(), "doubled.csv");
    Files.write(doubled.toPath(), csv.toString().getBytes(StandardCharsets.UTF_8));

    Screens.menu(wares, R.string.Import_wares);
    Screens.pickFile(wares, "doubled.csv");
    assertTrue(Screens.lastAlertMessage(), Screens.lastAlertMessage().startsWith(wares.getString(R.string.Import_error)));
    assertTrue(Screens.lastAlertMessage(), Screens.lastAlertMessage().contains("Code '201' is not unique."));
    // The refused import leaves every stored row as it was.
    assertEquals(before, storedWares());
  }

  @Test
  public void anImportWithoutAFinalNewlineKeepsItsLastWare() throws Exception {
    ActivityWares2 wares = addFruit();
    List<String> before = storedWares();
    Screens.menu(wares, R.string.Wares_backup);
    File export = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.startsWith("zbozi_"))[0];
    // The final newline and any other trailing whitespace are removed, so the last row ends the
    // file.
    String csv = new String(Files.readAllBytes(export.toPath()), StandardCharsets.UTF_8).replaceAll("\\s+$", "");
    File trimmed = new File(export.getParentFile(), "trimmed.csv");
    Files.write(trimmed.toPath(), csv.getBytes(StandardCharsets.UTF_8));

    Screens.menu(wares, R.string.Delete_all_wares);
    Screens.lastAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    TestApp.idle();
    Screens.menu(wares, R.string.Import_wares);
    Screens.pickFile(wares, "trimmed.csv");
    assertEquals(wares.getString(R.string.Items_read_) + before.size(), Screens.lastAlertMessage());
    assertEquals(before, storedWares());
  }

  @Test
  public void theDownloadFromPosexpertBringsItsWares() throws Exception {
    Path json = Files.createTempFile("wares", ".json");
    // One category (id 7) with two wares in it. The expected rows below give each ware its pkID as
    // id, CategoryID as parent and the category's colour.
    Files.write(json, ("[{\"CategoryID\":7,\"Category\":\"Pečivo\",\"CategoryColor\":\"#4CAF50\"},"
        + "{\"pkID\":1,\"CategoryID\":7,\"Name\":\"Rožok\",\"ItemNo\":\"301\",\"Prices\":[{\"SalePriceWithVat\":0.12,\"VatRate\":19}]},"
        + "{\"pkID\":2,\"CategoryID\":7,\"Name\":\"Chlieb\",\"ItemNo\":\"302\",\"Prices\":[{\"SalePriceWithVat\":2.4,\"VatRate\":5}]}]")
        .getBytes(StandardCharsets.UTF_8));
    PosexpertServer server = new PosexpertServer(json, 0, null, null);
    server.start();
    try {
      ActivityWares2 wares = openWares();
      Screens.menu(wares, R.string.Download);
      Dialog download = ((DialogFragment) wares.getSupportFragmentManager().findFragmentByTag("dialogDownload")).getDialog();
      EditText url = download.findViewById(R.id.editText);
      // The URL field stays locked until button_edit is pressed.
      assertFalse(url.isEnabled());
      download.findViewById(R.id.button_edit).performClick();
      url.setText(server.getUrl());
      download.findViewById(R.id.button_ok).performClick();
      // The result dialog is in the framework fragment manager, not the support one that holds the
      // editor dialogs.
      Screens.waitFor(() -> wares.getFragmentManager().findFragmentByTag("dialogOk") != null);

      // Three items were read: the category and both wares.
      assertEquals(wares.getString(R.string.Items_read_) + 3, Screens.lastAlertMessage());
      // A successful download keeps the URL it used.
      assertEquals(server.getUrl(), Configuration.getUrlWaresPosexpert(wares));
      assertEquals(List.of("2 7/0 Pečivo  0.0 0.0 #4CAF50", "1 1/7 Rožok 301 0.12 19.0 #4CAF50",
          "1 2/7 Chlieb 302 2.4 5.0 #4CAF50"), storedWares());
      assertEquals("Pečivo", wares.listWares.get(0).name);
    } finally {
      // This runs even when an assertion fails, so the server does not outlive the test.
      server.stop();
    }
  }

  @Test
  public void aFailedDownloadKeepsTheWares() throws Exception {
    ActivityWares2 wares = openWares();
    List<String> before = storedWares();
    Path json = Files.createTempFile("wares", ".json");
    Files.write(json, "[]".getBytes(StandardCharsets.UTF_8));
    PosexpertServer server = new PosexpertServer(json, 0, "shop", "secret");
    server.start();
    try {
      // With the URL preset, OK can be pressed without unlocking the field.
      PreferenceManager.getDefaultSharedPreferences(wares).edit().putString("urlWaresPosexpert", server.getUrl()).commit();
      Screens.menu(wares, R.string.Download);
      Dialog download = ((DialogFragment) wares.getSupportFragmentManager().findFragmentByTag("dialogDownload")).getDialog();
      download.findViewById(R.id.button_ok).performClick();
      Screens.waitFor(() -> wares.getFragmentManager().findFragmentByTag("dialogOk") != null);
      // without the back-office user the stand-in refuses, and the wares stay
      assertTrue(Screens.lastAlertMessage(), Screens.lastAlertMessage().startsWith(
          wares.getString(R.string.Import_error) + " " + server.getUrl()));
      assertEquals(before, storedWares());
    } finally {
      server.stop();
    }
  }
}
