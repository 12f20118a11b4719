/*
 * Provides the schema, the invalidation tracking and the DAO that Room expects from a generated
 * implementation. Room calls the open delegate to create the transactions table in a new database,
 * and the invalidation tracker keeps observers of that table informed.
 */
package sk.meldelor.qrpay_lib.database;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

/**
 * Written by hand in the form Room generates for TransactionDatabase: one table, transactions,
 * matching the columns TransactionDao_Impl binds and reads.
 */
public final class TransactionDatabase_Impl extends TransactionDatabase {
    /**
     * Room stores this value in room_master_table and compares it with the stored one when the
     * database is opened.
     */
    private static final String IDENTITY_HASH = "transactions_v1";

    private volatile TransactionDao _transactionDao;

    @Override
    @NonNull
    protected RoomOpenDelegate createOpenDelegate() {
        return new RoomOpenDelegate(1, IDENTITY_HASH, IDENTITY_HASH) {
            @Override
            public void createAllTables(@NonNull SQLiteConnection connection) {
                // SQLite assigns id. The INTEGER NOT NULL columns hold numbers and flags, and the
                // TEXT columns may be null.
                SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `transactions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `createdAt` INTEGER NOT NULL, `doneAt` INTEGER NOT NULL, `amountInCents` INTEGER NOT NULL, `confirmationRequired` INTEGER NOT NULL, `version` TEXT, `iban` TEXT, `transactionId` TEXT, `qrData` TEXT, `confirmationData` TEXT, `creditorName` TEXT, `dic` TEXT, `message` TEXT, `errorText` TEXT, `status` INTEGER NOT NULL)");
                SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Room keeps its identity row under id 42.
                SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
            }

            @Override
            public void dropAllTables(@NonNull SQLiteConnection connection) {
                SQLite.execSQL(connection, "DROP TABLE IF EXISTS `transactions`");
            }

            @Override
            public void onCreate(@NonNull SQLiteConnection connection) {
            }

            @Override
            public void onOpen(@NonNull SQLiteConnection connection) {
                // Starts the invalidation tracker on this connection, so queries observing
                // transactions are refreshed after writes.
                internalInitInvalidationTracker(connection);
            }

            @Override
            public void onPreMigrate(@NonNull SQLiteConnection connection) {
            }

            @Override
            public void onPostMigrate(@NonNull SQLiteConnection connection) {
            }

            @Override
            @NonNull
            public RoomOpenDelegate.ValidationResult onValidateSchema(@NonNull SQLiteConnection connection) {
                // Always reports a valid schema, so the table's columns are never checked.
                return new RoomOpenDelegate.ValidationResult(true, null);
            }
        };
    }

    @Override
    @NonNull
    protected InvalidationTracker createInvalidationTracker() {
        return new InvalidationTracker(this, "transactions");
    }

    @Override
    public void clearAllTables() {
        // false means there are no foreign keys to turn off during the clear.
        performClear(false, "transactions");
    }

    @Override
    public TransactionDao transactionDao() {
        // Double-checked, so at most one DAO instance is created per database.
        if (_transactionDao == null) {
            synchronized (this) {
                if (_transactionDao == null) {
                    _transactionDao = new TransactionDao_Impl(this);
                }
            }
        }
        return _transactionDao;
    }
}
