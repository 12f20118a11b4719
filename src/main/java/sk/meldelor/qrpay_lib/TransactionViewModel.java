/*
 * Holds the transaction list as LiveData for observers to follow. It starts as an empty list, and
 * setTransactions replaces null with an empty list, so observers never receive null. setValue must
 * run on the main thread.
 */
package sk.meldelor.qrpay_lib;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.Collections;
import java.util.List;

import sk.meldelor.qrpay_lib.database.TransactionEntity;

public class TransactionViewModel extends ViewModel {

    private final MutableLiveData<List<TransactionEntity>> transactionsLiveData = new MutableLiveData<>(Collections.emptyList());

    public void setTransactions(List<TransactionEntity> transactions) {
        transactionsLiveData.setValue(transactions != null ? transactions : Collections.emptyList());
    }

    public LiveData<List<TransactionEntity>> getTransactions() {
        return transactionsLiveData;
    }

}
