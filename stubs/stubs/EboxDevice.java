// Stand-in for the CHDU device (the eBox protected data storage with its receipt printer port); not vendor code.
// It answers the eBox protocol of sk.meldelor.ekasa.chdu.Ebox (the project's own assumption, no published device
// protocol) as the app's internal CHDU does, keeping the
// records and the serial number in a folder the test gives, and with printer control on it prints every
// print record (type 64) it stores into stubs.PrintLog as device "CHDU". A test opens it with init() and hands it
// to the app with Chdu.getInstance().setUserDeviceDriver(device), as ActivityMain does with a serial eBox.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;

import sk.meldelor.ekasa.chdu.Chdu;
import sk.meldelor.ekasa.chdu.Ebox;

public class EboxDevice extends Chdu.InternalDevice {
  private final ByteArrayOutputStream printing = new ByteArrayOutputStream();

  public EboxDevice(File dir) {
    super(dir);
  }

  @Override
  protected void onRecordWritten(int index, byte[] record) {
    if (!printerControl || (record[0] & 0xFF) != 64) return;
    int pos = Ebox.getInt(record, 1);
    int length = Ebox.getInt(record, 5);
    if (index == pos) printing.reset();
    int offset = (index - pos) * Ebox.CHUNK_SIZE;
    printing.write(record, Ebox.HEADER_SIZE, Math.max(0, Math.min(Ebox.CHUNK_SIZE, length - offset)));
    if (offset + Ebox.CHUNK_SIZE >= length) {
      PrintLog.escPos("CHDU", printing.toByteArray());
    }
  }
}
