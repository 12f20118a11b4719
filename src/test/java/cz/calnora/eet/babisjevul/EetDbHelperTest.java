package cz.calnora.eet.babisjevul;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EetDbHelperTest {

  @Test
  public void storesAndReadsBackAReceipt() {
    SQLiteDatabase db = new EetDbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
    ContentValues values = new ContentValues();
    values.put(EetContract.ReceiptEntry.TYPE, 0);
    values.put(EetContract.ReceiptEntry.DATETIME, 1700000000000L);
    values.put(EetContract.ReceiptEntry.NUMBER, "17");
    values.put(EetContract.ReceiptEntry.SUM, 12.3);
    values.put(EetContract.ReceiptEntry.PRINT_STATUS, 0);
    long id = db.insert(EetContract.ReceiptEntry.TABLE_NAME, null, values);

    try (Cursor c = db.query(EetContract.ReceiptEntry.TABLE_NAME, null, "_id=?",
        new String[] {String.valueOf(id)}, null, null, null)) {
      c.moveToFirst();
      assertEquals("17", c.getString(c.getColumnIndexOrThrow(EetContract.ReceiptEntry.NUMBER)));
      assertEquals(12.3, c.getDouble(c.getColumnIndexOrThrow(EetContract.ReceiptEntry.SUM)), 0);
      assertEquals(0, c.getInt(c.getColumnIndexOrThrow(EetContract.ReceiptEntry.IS_CANCELED)));
    }
  }
}
