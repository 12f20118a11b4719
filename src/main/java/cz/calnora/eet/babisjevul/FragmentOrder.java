/*
 * Renders one order as text. The "pos" argument selects a receipt from the hosting ActivityOrders'
 * orders list, its items are loaded on first display, and Order formats it for a TextView.
 */
package cz.calnora.eet.babisjevul;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class FragmentOrder extends Fragment {
    // Inflate the view for the fragment based on layout XML
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.layout_receipt_content, container, false);
        int pos = getArguments().getInt("pos");
        ActivityOrders activityOrders = (ActivityOrders)getActivity();
        Receipt receipt = activityOrders.orders.get(pos);
        // The items are kept on the shared receipt object, so later displays of the same order
        // skip the database.
        if (receipt.getItems() == null) {
            receipt.setItems(new EetDb().getItemsByTypeAndParentId(getActivity(), 0, receipt.getId()));
        }
        String printableText = Order.getOrderAsText(getContext(), receipt);
        SpannableStringBuilder receiptSpan = new SpannableStringBuilder(printableText);
        TextView textView_receipt = (TextView) view.findViewById(R.id.textView_receipt);
        // The text size shrinks as the configured line grows: 42 characters give 394/42, about
        // 9.4.
        textView_receipt.setTextSize(394f / Configuration.getOrdersLineLength(getActivity())); // velkost podla dlzky riadku
        textView_receipt.setText(receiptSpan);
        return view;
    }
}
