/*
 * Implements TransactionDao on a RoomDatabase by turning each call into a prepared SQLite
 * statement. The constructor builds three adapters, for insert, delete and update, that hold the
 * SQL and copy entity fields into its placeholders. The write methods hand the entity to an
 * adapter inside DBUtil.performBlocking. The read methods prepare SELECT * themselves and copy
 * each row back into a new TransactionEntity by column name. Booleans are stored as 1 or 0 and
 * null strings as SQL NULL, so a row written here reads back with the same values. Every DAO
 * method blocks the calling thread until its database work finishes.
 */
package sk.meldelor.qrpay_lib.database;

import androidx.annotation.NonNull;
import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class TransactionDao_Impl implements TransactionDao {
  // Database shared by every method; each call gets its connection through DBUtil.performBlocking
  // instead of keeping one here.
  private final RoomDatabase db;

  // Built once in the constructor and reused for every insert, so the SQL string and binding logic
  // are not rebuilt on each call.
  private final EntityInsertAdapter<TransactionEntity> __insertAdapterOfTransactionEntity;

  // Deletes by primary key only; the other fields of the passed entity are ignored.
  private final EntityDeleteOrUpdateAdapter<TransactionEntity> __deleteAdapterOfTransactionEntity;

  // Rewrites every column of the row whose id matches the entity's id.
  private final EntityDeleteOrUpdateAdapter<TransactionEntity> __updateAdapterOfTransactionEntity;

  // Only stores the database and builds the adapters; no statement is prepared or run until a DAO
  // method is called.
  public TransactionDao_Impl(@NonNull final RoomDatabase __db) {
    this.db = __db;
    this.__insertAdapterOfTransactionEntity = new EntityInsertAdapter<TransactionEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR ABORT INTO `transactions` (`id`,`createdAt`,`doneAt`,`amountInCents`,`confirmationRequired`,`version`,`iban`,`transactionId`,`qrData`,`confirmationData`,`creditorName`,`dic`,`message`,`errorText`,`status`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final TransactionEntity entity) {
        // Placeholder indexes are 1-based and must follow the column order listed in createQuery,
        // so adding or removing a column means shifting every later index.
        statement.bindLong(1, entity.id);
        statement.bindLong(2, entity.createdAt);
        statement.bindLong(3, entity.doneAt);
        statement.bindLong(4, entity.amountInCents);
        // The boolean is stored as 1 or 0, and reads convert it back with a non-zero test.
        final int _tmp = entity.confirmationRequired ? 1 : 0;
        statement.bindLong(5, _tmp);
        // Each nullable string is bound as SQL NULL when it is absent, because bindText takes a
        // non-null String; reads map NULL back to a Java null.
        if (entity.version == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.version);
        }
        if (entity.iban == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.iban);
        }
        if (entity.transactionId == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.transactionId);
        }
        if (entity.qrData == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.qrData);
        }
        if (entity.confirmationData == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, entity.confirmationData);
        }
        if (entity.creditorName == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, entity.creditorName);
        }
        if (entity.dic == null) {
          statement.bindNull(12);
        } else {
          statement.bindText(12, entity.dic);
        }
        if (entity.message == null) {
          statement.bindNull(13);
        } else {
          statement.bindText(13, entity.message);
        }
        if (entity.errorText == null) {
          statement.bindNull(14);
        } else {
          statement.bindText(14, entity.errorText);
        }
        // status is the fifteenth and last placeholder, matching the last column in the list.
        statement.bindLong(15, entity.status);
      }
    };
    this.__deleteAdapterOfTransactionEntity = new EntityDeleteOrUpdateAdapter<TransactionEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // If no row has this id, the statement changes nothing and raises no error.
        return "DELETE FROM `transactions` WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final TransactionEntity entity) {
        // Only the key is bound, so an entity whose other fields are stale still deletes the
        // stored row.
        statement.bindLong(1, entity.id);
      }
    };
    this.__updateAdapterOfTransactionEntity = new EntityDeleteOrUpdateAdapter<TransactionEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // The SET list assigns all fifteen columns, id included, and the WHERE clause takes a
        // sixteenth placeholder. OR ABORT makes a constraint violation fail the statement and undo
        // its changes. An entity whose id has no matching row updates nothing.
        return "UPDATE OR ABORT `transactions` SET `id` = ?,`createdAt` = ?,`doneAt` = ?,`amountInCents` = ?,`confirmationRequired` = ?,`version` = ?,`iban` = ?,`transactionId` = ?,`qrData` = ?,`confirmationData` = ?,`creditorName` = ?,`dic` = ?,`message` = ?,`errorText` = ?,`status` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final TransactionEntity entity) {
        // Indexes 1 to 15 repeat the insert binding, but here id is bound as it is, with no
        // 0-to-NULL mapping, so id 0 only matches a row whose key is 0.
        statement.bindLong(1, entity.id);
        statement.bindLong(2, entity.createdAt);
        statement.bindLong(3, entity.doneAt);
        statement.bindLong(4, entity.amountInCents);
        final int _tmp = entity.confirmationRequired ? 1 : 0;
        statement.bindLong(5, _tmp);
        if (entity.version == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.version);
        }
        if (entity.iban == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.iban);
        }
        if (entity.transactionId == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.transactionId);
        }
        if (entity.qrData == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.qrData);
        }
        if (entity.confirmationData == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, entity.confirmationData);
        }
        if (entity.creditorName == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, entity.creditorName);
        }
        if (entity.dic == null) {
          statement.bindNull(12);
        } else {
          statement.bindText(12, entity.dic);
        }
        if (entity.message == null) {
          statement.bindNull(13);
        } else {
          statement.bindText(13, entity.message);
        }
        if (entity.errorText == null) {
          statement.bindNull(14);
        } else {
          statement.bindText(14, entity.errorText);
        }
        statement.bindLong(15, entity.status);
        // The same id is bound again for the WHERE clause, so SET id = ? rewrites the key with its
        // current value and the row keeps its identity. For example, an entity with id 12 binds 12
        // at both index 1 and index 16.
        statement.bindLong(16, entity.id);
      }
    };
  }

  @Override
  public void insertTransaction(final TransactionEntity transaction) {
    // The flags ask for a writable connection and run the insert inside a transaction, so a failed
    // insert leaves the table unchanged. The method returns nothing, so the caller gets no
    // generated key from it.
    DBUtil.performBlocking(this.db, false, true, (_connection) -> {
      __insertAdapterOfTransactionEntity.insert(_connection, transaction);
      return null;
    });
  }

  @Override
  public void deleteTransaction(final TransactionEntity transaction) {
    // Uses the same writable, transactional connection as insert; the adapter's handle call binds
    // the id and runs the DELETE.
    DBUtil.performBlocking(this.db, false, true, (_connection) -> {
      __deleteAdapterOfTransactionEntity.handle(_connection, transaction);
      return null;
    });
  }

  @Override
  public void updateTransaction(final TransactionEntity transaction) {
    // Runs the UPDATE inside a transaction; a missing row is not reported, since the method
    // returns nothing.
    DBUtil.performBlocking(this.db, false, true, (_connection) -> {
      __updateAdapterOfTransactionEntity.handle(_connection, transaction);
      return null;
    });
  }

  @Override
  public List<TransactionEntity> getAllTransactions() {
    final String _sql = "SELECT * FROM transactions";
    // Uses a read-only connection without a transaction; the list the lambda returns becomes the
    // method's return value.
    return DBUtil.performBlocking(this.db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Columns are looked up by name, so the order that SELECT * produces does not matter; a
        // missing column throws before any row is read.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfDoneAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "doneAt");
        final int _columnIndexOfAmountInCents = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "amountInCents");
        final int _columnIndexOfConfirmationRequired = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "confirmationRequired");
        final int _columnIndexOfVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "version");
        final int _columnIndexOfIban = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "iban");
        final int _columnIndexOfTransactionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "transactionId");
        final int _columnIndexOfQrData = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "qrData");
        final int _columnIndexOfConfirmationData = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "confirmationData");
        final int _columnIndexOfCreditorName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "creditorName");
        final int _columnIndexOfDic = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "dic");
        final int _columnIndexOfMessage = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "message");
        final int _columnIndexOfErrorText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "errorText");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        // An empty table leaves this list empty, so callers get an empty list, never null.
        final List<TransactionEntity> _result = new ArrayList<TransactionEntity>();
        // Each step moves to the next row and returns false after the last one; with no ORDER BY,
        // rows come in whatever order SQLite produces.
        while (_stmt.step()) {
          final TransactionEntity _item;
          _item = new TransactionEntity();
          // The key is read as a long and narrowed to the int field.
          _item.id = (int) (_stmt.getLong(_columnIndexOfId));
          _item.createdAt = _stmt.getLong(_columnIndexOfCreatedAt);
          _item.doneAt = _stmt.getLong(_columnIndexOfDoneAt);
          _item.amountInCents = _stmt.getLong(_columnIndexOfAmountInCents);
          final int _tmp;
          // Any non-zero stored value reads as true, so a 1 written by this class becomes true and
          // a 0 becomes false.
          _tmp = (int) (_stmt.getLong(_columnIndexOfConfirmationRequired));
          _item.confirmationRequired = _tmp != 0;
          // isNull is checked first so that a NULL column yields a Java null rather than text.
          if (_stmt.isNull(_columnIndexOfVersion)) {
            _item.version = null;
          } else {
            _item.version = _stmt.getText(_columnIndexOfVersion);
          }
          if (_stmt.isNull(_columnIndexOfIban)) {
            _item.iban = null;
          } else {
            _item.iban = _stmt.getText(_columnIndexOfIban);
          }
          if (_stmt.isNull(_columnIndexOfTransactionId)) {
            _item.transactionId = null;
          } else {
            _item.transactionId = _stmt.getText(_columnIndexOfTransactionId);
          }
          if (_stmt.isNull(_columnIndexOfQrData)) {
            _item.qrData = null;
          } else {
            _item.qrData = _stmt.getText(_columnIndexOfQrData);
          }
          if (_stmt.isNull(_columnIndexOfConfirmationData)) {
            _item.confirmationData = null;
          } else {
            _item.confirmationData = _stmt.getText(_columnIndexOfConfirmationData);
          }
          if (_stmt.isNull(_columnIndexOfCreditorName)) {
            _item.creditorName = null;
          } else {
            _item.creditorName = _stmt.getText(_columnIndexOfCreditorName);
          }
          if (_stmt.isNull(_columnIndexOfDic)) {
            _item.dic = null;
          } else {
            _item.dic = _stmt.getText(_columnIndexOfDic);
          }
          if (_stmt.isNull(_columnIndexOfMessage)) {
            _item.message = null;
          } else {
            _item.message = _stmt.getText(_columnIndexOfMessage);
          }
          if (_stmt.isNull(_columnIndexOfErrorText)) {
            _item.errorText = null;
          } else {
            _item.errorText = _stmt.getText(_columnIndexOfErrorText);
          }
          // status is narrowed to int in the same way as id.
          _item.status = (int) (_stmt.getLong(_columnIndexOfStatus));
          _result.add(_item);
        }
        return _result;
      } finally {
        // Closing in finally frees the statement even when a column lookup or a read throws.
        _stmt.close();
      }
    });
  }

  @Override
  public TransactionEntity getTransactionById(final int transactionId) {
    // The id is bound as a parameter rather than written into the SQL text.
    final String _sql = "SELECT * FROM transactions WHERE id = ?";
    return DBUtil.performBlocking(this.db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // The single placeholder is at index 1.
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, transactionId);
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfDoneAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "doneAt");
        final int _columnIndexOfAmountInCents = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "amountInCents");
        final int _columnIndexOfConfirmationRequired = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "confirmationRequired");
        final int _columnIndexOfVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "version");
        final int _columnIndexOfIban = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "iban");
        final int _columnIndexOfTransactionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "transactionId");
        final int _columnIndexOfQrData = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "qrData");
        final int _columnIndexOfConfirmationData = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "confirmationData");
        final int _columnIndexOfCreditorName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "creditorName");
        final int _columnIndexOfDic = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "dic");
        final int _columnIndexOfMessage = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "message");
        final int _columnIndexOfErrorText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "errorText");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final TransactionEntity _result;
        // Only the first row is read; because id is the primary key, there is at most one match.
        if (_stmt.step()) {
          _result = new TransactionEntity();
          _result.id = (int) (_stmt.getLong(_columnIndexOfId));
          _result.createdAt = _stmt.getLong(_columnIndexOfCreatedAt);
          _result.doneAt = _stmt.getLong(_columnIndexOfDoneAt);
          _result.amountInCents = _stmt.getLong(_columnIndexOfAmountInCents);
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfConfirmationRequired));
          _result.confirmationRequired = _tmp != 0;
          if (_stmt.isNull(_columnIndexOfVersion)) {
            _result.version = null;
          } else {
            _result.version = _stmt.getText(_columnIndexOfVersion);
          }
          if (_stmt.isNull(_columnIndexOfIban)) {
            _result.iban = null;
          } else {
            _result.iban = _stmt.getText(_columnIndexOfIban);
          }
          if (_stmt.isNull(_columnIndexOfTransactionId)) {
            _result.transactionId = null;
          } else {
            _result.transactionId = _stmt.getText(_columnIndexOfTransactionId);
          }
          if (_stmt.isNull(_columnIndexOfQrData)) {
            _result.qrData = null;
          } else {
            _result.qrData = _stmt.getText(_columnIndexOfQrData);
          }
          if (_stmt.isNull(_columnIndexOfConfirmationData)) {
            _result.confirmationData = null;
          } else {
            _result.confirmationData = _stmt.getText(_columnIndexOfConfirmationData);
          }
          if (_stmt.isNull(_columnIndexOfCreditorName)) {
            _result.creditorName = null;
          } else {
            _result.creditorName = _stmt.getText(_columnIndexOfCreditorName);
          }
          if (_stmt.isNull(_columnIndexOfDic)) {
            _result.dic = null;
          } else {
            _result.dic = _stmt.getText(_columnIndexOfDic);
          }
          if (_stmt.isNull(_columnIndexOfMessage)) {
            _result.message = null;
          } else {
            _result.message = _stmt.getText(_columnIndexOfMessage);
          }
          if (_stmt.isNull(_columnIndexOfErrorText)) {
            _result.errorText = null;
          } else {
            _result.errorText = _stmt.getText(_columnIndexOfErrorText);
          }
          _result.status = (int) (_stmt.getLong(_columnIndexOfStatus));
        } else {
          // No matching row gives null, so callers must handle a missing transaction.
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public void deleteAllTransactions() {
    // Removes every row in one statement; the table itself stays.
    final String _sql = "DELETE FROM transactions";
    DBUtil.performBlocking(this.db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // A write statement finishes in a single step, and its result is not needed.
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  // Returns an empty list because every column maps to a long, int, boolean or String, none of
  // which needs a type converter.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
