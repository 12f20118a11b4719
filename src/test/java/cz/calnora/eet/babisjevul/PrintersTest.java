package cz.calnora.eet.babisjevul;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.preference.PreferenceManager;
import cz.calnora.PrinterP502a;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;
import sk.meldelor.ekasa.chdu.Chdu;
import stubs.EboxDevice;
import stubs.IposPrinterService;
import stubs.PrintLog;
import stubs.ReceiptPrinterService;
import stubs.SerialLines;
import stubs.WoyouPrinterService;

/** EkasaUtils.printData's hardware dispatch: each printer the device model selects prints the receipt text. */
@RunWith(RobolectricTestRunner.class)
public class PrintersTest {
  private static final String RECEIPT = "Obchod u Jana\nKava 2 x 1,50     3,00\nSPOLU        3,00 EUR\n";

  private final Context context = RuntimeEnvironment.getApplication();

  /** The CHDU singleton outlives the test: a fresh install has none. */
  @After
  public void tearDown() {
    Chdu.getInstance().stop();
  }

  @Test
  public void everyPrinterOfTheDispatchPrintsTheReceipt() throws Exception {
    bind(new Intent("woyou.aidlservice.jiuiv5.IWoyouService").setPackage("woyou.aidlservice.jiuiv5"),
        new WoyouPrinterService());
    bind(new Intent("com.iposprinter.iposprinterservice.IPosPrintService").setPackage("com.iposprinter.iposprinterservice"),
        new IposPrinterService());
    bind(new Intent().setClassName("recieptservice.com.recieptservice", "recieptservice.com.recieptservice.service.PrinterService"),
        new ReceiptPrinterService());
    SerialLines.attach("/dev/ttySAC1", new ByteArrayInputStream(new byte[0]), PrintLog.printer("jaltevex"));
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    // A receipt line not starting with "QR: " goes down the QR path of the drivers whose prefix test is blanked
    // (the ESC/POS data creator's too): its text from the 5th character on becomes a QR code. The Aclas driver
    // prints it as text, Telpo renders the QR as a bitmap and PAX skips the line.
    String qr = "[qr " + RECEIPT.substring(4).replace("\n", "") + "]";
    String logo = "[bitmap 32x8]";
    // how the device is told (model, system property "key=value", or the hardware set directly where no model
    // selects it), the printer in the print log, what it prints
    Object[][] printers = {
        {"AX V1s", "woyou", logo, qr},
        {1, "jaltevex", logo, qr},
        {"AX A10", "zq", logo, qr},
        {"A50", "rt", logo, qr},
        {"T1", "ipos", logo, qr},
        {13, "weipos", logo, "Obchod u Jana", "Kava 2 x 1,50     3,00", "SPOLU        3,00 EUR"},
        {"persist.sys.customer_model=AX-P30", "tysmartpos", logo, qr},
        {"AX-M1", "usbthermal", logo, "[bitmap 288x288]"},
        {"H10", "receiptservice", logo, qr},
        {"AX-A55", "smartpos", logo, qr},
        {"persist.system.customer.model=AX-PAXA920Pro", "pax", logo},
        // no inner printer: a Bluetooth printer with a CHDU of its own, else the CHDU's printer
        {"persist.sys.customer_model=AX-P10", "posprinter", logo, qr},
        {"generic", "CHDU", logo, qr},
    };
    for (Object[] p : printers) {
      ShadowBuild.reset();
      ShadowSystemProperties.reset();
      prefs.edit().clear().commit();
      if (p[0] instanceof Integer) {
        Configuration.init(context);
        setHardware((Integer) p[0]);
        prefs.edit().putBoolean("isInnerPrinter", true).commit();
      } else if (((String) p[0]).contains("=")) {
        String[] property = ((String) p[0]).split("=");
        ShadowSystemProperties.override(property[0], property[1]);
        Configuration.init(context);
      } else {
        ShadowBuild.setModel((String) p[0]);
        Configuration.init(context);
      }
      if ("posprinter".equals(p[1])) {
        prefs.edit().putString("bluetoothPrinter", "P502A\n00:11:22:33:44:55").commit();
        Chdu.getInstance().setChduType(Chdu.TYPE_INTERNAL, context);
      } else {
        EboxDevice chdu = new EboxDevice(new File(context.getFilesDir(), "ebox"));
        chdu.init();
        Chdu.getInstance().setUserDeviceDriver(chdu);
      }
      PrintLog.clear();

      List<Object> list = new ArrayList<>();
      list.add(Bitmap.createBitmap(32, 8, Bitmap.Config.ARGB_8888));
      list.add(RECEIPT);
      EkasaUtils.print(context, list, false, false);
      List<String> expected = new ArrayList<>();
      for (int i = 2; i < p.length; i++) expected.add(p[1] + ": " + p[i]);
      for (int i = 0; i < 50 && PrintLog.lines().size() < expected.size(); i++) {
        TestApp.idle(); // the service bindings and the printer connections answer on the main looper
        Thread.sleep(20);
      }
      assertEquals(p[0] + " " + p[1], expected, PrintLog.lines());
    }
  }

  @Test
  public void receiptsPrintedWhileTheBluetoothPrinterConnectsArePrintedOnceEach() throws Exception {
    ShadowSystemProperties.override("persist.sys.customer_model", "AX-P10");
    Configuration.init(context);
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putString("bluetoothPrinter", "P502A\n00:11:22:33:44:55").commit();
    Chdu.getInstance().setChduType(Chdu.TYPE_INTERNAL, context);
    PrinterP502a.getInstance().close();
    PrintLog.clear();

    EkasaUtils.print(context, new ArrayList<>(List.of("Doklad 1\n")), false, false);
    EkasaUtils.print(context, new ArrayList<>(List.of("Doklad 2\n")), false, false);
    TestApp.idle();

    assertEquals(List.of("posprinter: [qr ad 1]", "posprinter: [qr ad 2]"), PrintLog.lines());
  }

  private static void setHardware(int hardware) throws Exception {
    Field field = Configuration.class.getDeclaredField("hardware");
    field.setAccessible(true);
    field.setInt(null, hardware);
  }

  private static void bind(Intent intent, IBinder service) {
    ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    ComponentName name = intent.getComponent() != null ? intent.getComponent() : new ComponentName(intent.getPackage(), "Service");
    app.setComponentNameAndServiceForBindServiceForIntent(intent, name, service);
  }
}
