/*
 * Shows TransactionEntity rows in a RecyclerView, each with its time, euro amount and a status
 * icon. The adapter keeps the list reference it was given and reads it on every bind and click, so
 * changes to that list appear only after the adapter is notified. Row clicks go to an optional
 * listener set through setOnTransactionClickListener.
 */
package sk.meldelor.qrpay_lib;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Locale;

import sk.meldelor.qrpay_lib.database.TransactionEntity;

public class TransactionListAdapter extends RecyclerView.Adapter<TransactionListAdapter.TransactionViewHolder> {

    private final List<TransactionEntity> transactions;
    private OnTransactionClickListener clickListener;

    public interface OnTransactionClickListener {
        void onTransactionClick(TransactionEntity transaction, int position, View view);
    }

    public TransactionListAdapter(List<TransactionEntity> transactions) {
        this.transactions = transactions;
    }

    public void setOnTransactionClickListener(OnTransactionClickListener listener) {
        this.clickListener = listener;
    }


    @NonNull
    @Override
    public TransactionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_transaction, parent, false);
        return new TransactionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TransactionViewHolder holder, int position) {
        TransactionEntity transaction = transactions.get(position);

        holder.dateTime.setText(Utils.getDatetimeAsString(transaction.createdAt));
        // Cents become euros with the currency sign appended, e.g. 1050 shows as 10,50 € in a
        // locale that uses a comma separator.
        Double amount = (double) transaction.amountInCents / 100;
        String sAmount = String.format(Locale.getDefault(), "%.2f €", amount);
        holder.amount.setText(sAmount);

        // The icon colour tells whether confirmation was required, green or red when it was and
        // grey otherwise; status 1 picks the check mark and any other status the error mark.
        if (transaction.confirmationRequired) {
            if (transaction.status == 1)
                holder.statusIcon.setImageResource(R.drawable.check_circle_green);
            else
                holder.statusIcon.setImageResource(R.drawable.error_circle_red);
        } else {
            if (transaction.status == 1)
                holder.statusIcon.setImageResource(R.drawable.check_circle_gray);
            else
                holder.statusIcon.setImageResource(R.drawable.error_circle_gray);
        }

        // The position is read at click time rather than taken from the bind, because items can
        // move after binding; NO_POSITION means the row no longer maps to an item, and the click
        // is then ignored.
        holder.itemView.setOnClickListener(v -> {
            if (clickListener != null) {
                int pos = holder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    clickListener.onTransactionClick(transactions.get(pos), pos, v);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return transactions.size();
    }

    /**
     * Holds the three child views found once per inflated row, so binding does not search the
     * layout again.
     */
    public static class TransactionViewHolder extends RecyclerView.ViewHolder {

        TextView dateTime;
        TextView amount;
        ImageView statusIcon;

        public TransactionViewHolder(@NonNull View itemView) {
            super(itemView);
            dateTime = itemView.findViewById(R.id.text_datetime);
            amount = itemView.findViewById(R.id.text_amount);
            statusIcon = itemView.findViewById(R.id.icon_status);
        }

    }
}
