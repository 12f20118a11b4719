/*
 * Declares the Room data-access contract for the transactions table: insert, delete and update of
 * a single TransactionEntity, reads of all rows or of one row by its integer key, and a bulk
 * delete of every row.
 */
package sk.meldelor.qrpay_lib.database;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface TransactionDao {
    @Insert
    void insertTransaction(TransactionEntity transaction);

    @Delete
    void deleteTransaction(TransactionEntity transaction);

    @Update
    void updateTransaction(TransactionEntity transaction);

    @Query("SELECT * FROM transactions")
    List<TransactionEntity> getAllTransactions();

    @Query("SELECT * FROM transactions WHERE id = :transactionId")
    TransactionEntity getTransactionById(int transactionId);

    @Query("DELETE FROM transactions")
    void deleteAllTransactions();
}
