/*
 * Defines the row of the transactions table that TransactionDao reads and writes: one public field
 * per column, an integer key generated on insert, and two constructors.
 */
package sk.meldelor.qrpay_lib.database;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "transactions")
public class TransactionEntity {
    /**
     * Left at 0 by both constructors; the DAO's insert turns 0 into NULL so the database assigns
     * the key, and reads overwrite it with the stored value.
     */
    @PrimaryKey(autoGenerate = true)
    public int id;
    public long createdAt;
    public long doneAt;
    public long amountInCents;
    public boolean confirmationRequired;
    public String version;
    public String iban;
    public String transactionId;
    public String qrData;
    public String confirmationData;
    public String creditorName;
    public String dic;
    public String message;
    public String errorText;
    public int status;

    /**
     * Used by the DAO's read methods, which create an empty entity and then set each field from
     * the row.
     */
    public TransactionEntity() { }


    /**
     * Sets every field except id, so an entity built here is ready to insert and gets its key from
     * the database.
     */
    public TransactionEntity(long createdAt,
                             long doneAt,
                             long amountInCents,
                             boolean confirmationRequired,
                             String version,
                             String iban,
                             String transactionId,
                             String qrData,
                             String confirmationData,
                             String creditorName,
                             String dic,
                             String message,
                             String errorText,
                             int status)
    {
        this.createdAt = createdAt;
        this.doneAt = doneAt;
        this.amountInCents = amountInCents;
        this.confirmationRequired = confirmationRequired;
        this.version = version;
        this.iban = iban;
        this.transactionId = transactionId;
        this.qrData = qrData;
        this.confirmationData = confirmationData;
        this.creditorName = creditorName;
        this.dic = dic;
        this.message = message;
        this.errorText = errorText;
        this.status = status;
    }
}
