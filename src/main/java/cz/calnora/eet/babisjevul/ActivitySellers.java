package cz.calnora.eet.babisjevul;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import cz.calnora.eet.babisjevul.databinding.LayoutLineSellerBinding;

import java.util.List;

/**
 * Lists the sellers kept by SellersHelper and adds or edits them through DialogFragmentEditSeller.
 * Record 0 is the administrator, whose PIN is the administrator PIN of the settings.
 */
public class ActivitySellers extends AppCompatActivity implements
        AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * This is the list SellersHelper keeps, not a copy, so positions here match the adapter rows.
     */
    private List<Seller> sellers;
    private ArrayAdapterSellers adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sellers);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // SellersHelper keeps this same list and adds to it, so the adapter shows new sellers after
        // notifyDataSetChanged.
        sellers = SellersHelper.getInstance(this).getSellers().list;
        adapter = new ArrayAdapterSellers(this, sellers);

        ListView listView = findViewById(R.id.listView_sellers);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        findViewById(R.id.button_add).setOnClickListener(this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The position indexes the shared list, which is the list the adapter shows.
        Seller seller = sellers.get(position);
        DialogFragmentEditSeller.newInstance(seller.id, seller.name, seller.pin)
                .show(getSupportFragmentManager(), "dialogEditSeller");
    }

    // a negative id makes a new seller
    @Override
    public void onClick(View view) {
        DialogFragmentEditSeller.newInstance(-1, "", "").show(getSupportFragmentManager(), "dialogEditSeller");
    }

    public void onClickOkEditSeller(int recordId, String name, String pin) {
        SellersHelper sellersHelper = SellersHelper.getInstance(this);
        // The dialog checks the PIN only while it is typed, so it is checked here again: a PIN
        // of another seller is refused.
        Seller holder = sellersHelper.getSellerByPin(pin);
        // A seller may keep his own PIN. A new seller has id -1 and matches no record, so any
        // seller already holding the PIN makes the save fail.
        if (holder != null && holder.id != recordId) {
            // Shows who holds the PIN; nothing is saved.
            Toast.makeText(this, getString(R.string.Seller_pin) + " " + pin + ": " + holder.name, Toast.LENGTH_LONG).show();
            return;
        }
        if (recordId < 0) {
            sellersHelper.add(this, name, pin);
        } else {
            sellersHelper.edit(this, recordId, name, pin);
        }
        // Adds and edits change the shared list, so the adapter only needs to be told to redraw.
        adapter.notifyDataSetChanged();
    }

    private static class ArrayAdapterSellers extends ArrayAdapter<Seller> {

        ArrayAdapterSellers(@NonNull Context context, @NonNull List<Seller> list) {
            super(context, R.layout.layout_line_seller, list);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // A recycled row is bound again instead of inflated anew.
            LayoutLineSellerBinding binding = convertView == null
                    ? LayoutLineSellerBinding.inflate(LayoutInflater.from(getContext()), parent, false)
                    : LayoutLineSellerBinding.bind(convertView);
            Seller seller = getItem(position);
            binding.textViewId.setText(String.valueOf(seller.id));
            binding.textViewName.setText(seller.name);
            binding.textViewPin.setText(seller.pin);
            return binding.getRoot();
        }
    }
}
