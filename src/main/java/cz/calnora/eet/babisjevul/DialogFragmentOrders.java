/*
 * Shows an untitled dialog that pages through the orders list of ActivityOrders, starting at the
 * position given to newInstance, with print as its only action. Each page is a FragmentOrder that
 * receives its position. onPageSelected tracks the visible order in `order` and loads its items
 * from EetDb the first time they are needed. Print sends that order to the configured orders
 * printer, then reports the check result back to ActivityOrders.
 */
package cz.calnora.eet.babisjevul;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

public class DialogFragmentOrders extends DialogFragment implements ViewPager.OnPageChangeListener, View.OnClickListener {
    private Receipt order;
    private List<Receipt> orders;

    public DialogFragmentOrders() {
    }

    public static DialogFragmentOrders newInstance(int pos) {
        DialogFragmentOrders f = new DialogFragmentOrders();
        Bundle args = new Bundle();
        args.putInt("pos", pos);
        f.setArguments(args);
        f.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The receipt layout is reused here. Every button except print is hidden.
        View view = inflater.inflate(R.layout.dialog_receipt, container);

        Button button = view.findViewById(R.id.button_print);
        button.setOnClickListener(this);
        button = view.findViewById(R.id.button_save);
        button.setVisibility(View.GONE);
        button = view.findViewById(R.id.button_sharePdf);
        button.setVisibility(View.GONE);
        button = view.findViewById(R.id.button_shareTxt);
        button.setVisibility(View.GONE);
        button = view.findViewById(R.id.button_storno);
        button.setVisibility(View.GONE);
        button = view.findViewById(R.id.button_resend);
        button.setVisibility(View.GONE);
        button = view.findViewById(R.id.button_repair);
        button.setVisibility(View.GONE);

        ViewPager viewPagerReceipts = view.findViewById(R.id.viewPager_receipts);
        // The adapter's constructor copies the list reference from ActivityOrders into orders. It
        // therefore has to be created before onPageSelected indexes that list.
        viewPagerReceipts.setAdapter(new OrdersAdapter(getChildFragmentManager()));
        int pos = getArguments().getInt("pos");
        viewPagerReceipts.addOnPageChangeListener(this);
        viewPagerReceipts.setCurrentItem(pos);
        // Called directly so that order and its items are set for the starting page before print
        // can be pressed, even if the pager reports no selection.
        onPageSelected(viewPagerReceipts.getCurrentItem());
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_print) {
            printOrderWithCheck(getActivity(), order);
        }
    }

    /**
     * Static so other code can reuse it. The activity must be an ActivityOrders, because the check
     * callback passes the order id and the boolean result to onPrintDone.
     */
    public static void printOrderWithCheck(final FragmentActivity activity, final Receipt order) {
        Order.print(activity, order, Configuration.getOrdersPrinter(activity));
        Order.checkPrint(activity, order, aBoolean -> ((ActivityOrders) activity).onPrintDone(order.getId(), aBoolean));
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // A null item list means the items have not been loaded yet. They are read once per order
        // object and stored on it, so later visits to the same page skip the database.
        order = orders.get(position);
        if (order.getItems() == null) {
            order.setItems((new EetDb()).getItemsByTypeAndParentId(getActivity(), 0, order.getId()));
        }
    }

    private class OrdersAdapter extends FragmentStatePagerAdapter {
        OrdersAdapter(FragmentManager fm) {
            // With this behavior only the visible page's fragment is resumed, while neighbouring
            // pages stay started.
            super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            orders = ((ActivityOrders) getActivity()).orders;
        }

        @Override
        public Fragment getItem(int position) {
            Bundle arguments = new Bundle();
            arguments.putInt("pos", position);
            Fragment fragment = new FragmentOrder();
            fragment.setArguments(arguments);
            return fragment;
        }

        @Override
        public int getCount() {
            // The page count follows the shared orders list, so changing that list also changes
            // the number of pages.
            return orders.size();
        }
    }
}
