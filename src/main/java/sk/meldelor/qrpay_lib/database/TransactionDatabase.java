/*
 * Provides one shared Room database per process, built on first use with double-checked locking.
 */
package sk.meldelor.qrpay_lib.database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * Room database holding the QR payment transactions; Room instantiates TransactionDatabase_Impl.
 */
@Database(entities = {TransactionEntity.class}, version = 1, exportSchema = false)
public abstract class TransactionDatabase extends RoomDatabase {
    // Volatile, so a thread that sees a non-null instance also sees it fully built.
    private static volatile TransactionDatabase instance;

    public abstract TransactionDao transactionDao();

    public static TransactionDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (TransactionDatabase.class) {
                if (instance == null) {
                    // The application context keeps the database from holding on to an activity.
                    instance = Room.databaseBuilder(context.getApplicationContext(), TransactionDatabase.class, "transaction_database").build();
                }
            }
        }
        return instance;
    }
}
