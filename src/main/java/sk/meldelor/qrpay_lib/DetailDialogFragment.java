/*
 * Shows a dialog of transaction receipts taken from the activity-scoped TransactionViewModel, one
 * per swipeable page, with Print and Email buttons for the page on screen. The fragment observes
 * the view model's transaction list and feeds it to an inner RecyclerView adapter for ViewPager2.
 * It jumps once to the start index passed in the arguments and tracks the visible page in
 * currentIndex. Each page shows a receipt text, cached per index until the list changes, and a QR
 * image built on a background thread. Print and Email look up the transaction at currentIndex in
 * the same list the adapter shows.
 */
package sk.meldelor.qrpay_lib;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.List;

import sk.meldelor.qrpay_lib.database.TransactionEntity;

public class DetailDialogFragment extends DialogFragment {
    /**
     * Bundle key under which newInstance stores the first page to show.
     */
    private static final String ARG_START_INDEX = "arg_start_index";

    private int startIndex = 0;        // passed in via arguments
    private int currentIndex = 0;      // updated by pager

    /**
     * Puts the start index into the fragment arguments rather than a field, so the framework
     * restores it when the fragment is re-created.
     */
    public static DetailDialogFragment newInstance(int startIndex) {
        DetailDialogFragment f = new DetailDialogFragment();
        Bundle b = new Bundle();
        b.putInt(ARG_START_INDEX, startIndex);
        f.setArguments(b);
        return f;
    }

    private ViewPager2 viewPager;
    private DetailPagerAdapter adapter;
    private TransactionViewModel transactionViewModel;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run before the dialog is created, which is why it is called in onCreate.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog_NoActionBar);
        if (getArguments() != null) {
            // currentIndex starts equal to the start index, so Print and Email target the right
            // item even before any page-change callback fires.
            startIndex = currentIndex = getArguments().getInt(ARG_START_INDEX, 0);
        }

        // get the activity-scoped ViewModel so it matches the Activity data
        transactionViewModel = new ViewModelProvider(requireActivity()).get(TransactionViewModel.class);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog d = getDialog();
        if (d != null && d.getWindow() != null) {
            // Get screen height
            DisplayMetrics metrics = new DisplayMetrics();
            requireActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Example: on a 2000 px tall screen the dialog gets 1600 px.
            int height = (int)(metrics.heightPixels * 0.8f); // 80% of screen height
            // -1 is MATCH_PARENT, so the dialog spans the full width; this is done in onStart
            // because the dialog window exists by then.
            d.getWindow().setLayout(-1, height);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_detail_dialog, container, false);
        viewPager = v.findViewById(R.id.viewPager);
        Button printButton = v.findViewById(R.id.printButton);
        Button emailButton = v.findViewById(R.id.emailButton);

        // create adapter and subscribe to LiveData
        adapter = new DetailPagerAdapter();
        viewPager.setAdapter(adapter);
        // Keeps one page on each side bound, so the neighbours' text and QR generation are already
        // under way before a swipe.
        viewPager.setOffscreenPageLimit(1); // keep neighbors

        // Observe the transactions LiveData in this fragment too
        transactionViewModel.getTransactions().observe(getViewLifecycleOwner(), list -> {
            // Every emission replaces the adapter data, which also clears its text cache.
            adapter.setData(list);
            // Jumps only once the list is long enough. Example: with startIndex 5 and a first list
            // of 3 items nothing happens; a later list of 10 jumps to page 5. Setting the index to
            // -1 afterwards stops later updates from pulling the pager back.
            if (startIndex >= 0 && startIndex < adapter.getItemCount()) {
                // false skips the smooth-scroll animation, so the dialog opens directly on the
                // chosen page.
                viewPager.setCurrentItem(startIndex, false);
                currentIndex = startIndex;
                startIndex = -1; // only jump to the start page on the first load
            }
        });

        // update currentIndex when page changes
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // Keeps currentIndex in step with swipes, because the button listeners read it.
                currentIndex = position;
            }
        });

        // The lambdas read currentIndex at click time, not when they are registered.
        printButton.setOnClickListener(view -> printReceipt(currentIndex));
        emailButton.setOnClickListener(view -> emailReceipt(currentIndex));

        return v;
    }

    private void printReceipt(int position) {
        // Reads the view model's current list, the same list last passed to the adapter, so the
        // position matches the page on screen.
        TransactionEntity _transaction = transactionViewModel.getTransactions().getValue().get(position);
        // Uses the same width argument of 32 as the pages, so the printed text matches the
        // displayed text.
        String receiptText = QrUtils.generatePrintReceipt(32, _transaction);
        DataHelper.sendPrintBroadcast(getContext(), receiptText, _transaction);
    }

    private void emailReceipt(int position) {
        TransactionEntity _transaction = transactionViewModel.getTransactions().getValue().get(position);
        try {
            String html = QrUtils.createHtmlReceipt(_transaction);
            // Sends both an HTML body and a plain-text version made by Html.fromHtml, for apps
            // that ignore EXTRA_HTML_TEXT.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/html");
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.Qr_receipt));
            intent.putExtra(Intent.EXTRA_HTML_TEXT, html);
            intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(html));
            startActivity(Intent.createChooser(intent, getString(R.string.Send_receipt_by_email)));
        } catch (Exception e) {
            // Any failure while building the receipt or starting the chooser is shown as a short
            // toast, with the exception message appended.
            Toast.makeText(requireContext(), getString(R.string.Error_on_prepare_email) + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    // Simple internal adapter
    static class DetailPagerAdapter extends RecyclerView.Adapter<DetailPagerAdapter.VH> {
        /**
         * data holds its own copy of the list, and cache maps a page index to its receipt text.
         */
        private final List<TransactionEntity> data = new ArrayList<>();
        private final SparseArray<String> cache = new SparseArray<>(); // index -> text

        /**
         * A null list is treated as empty. The cache is cleared because an index may point to a
         * different transaction in the new list.
         */
        void setData(List<TransactionEntity> list) {
            data.clear();
            if (list != null) data.addAll(list);
            cache.clear();
            notifyDataSetChanged();
        }

        /**
         * Returns null for an index out of range; otherwise it formats the text once and serves
         * later calls from the cache.
         */
        String getTextAt(int idx) {
            if (idx < 0 || idx >= data.size()) return null;
            String t = cache.get(idx);
            if (t != null) return t;
            t = QrUtils.generatePrintReceipt(32, data.get(idx));
            cache.put(idx, t);
            return t;
        }

        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View v = inflater.inflate(R.layout.item_transaction_detail_page, parent, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            String t = getTextAt(position);
            holder.textView.setText(t);

            // Default placeholder
            holder.qrImage.setImageResource(R.drawable.qr_code);

            // QR content from transaction
            TransactionEntity transaction = data.get(position);
            String qrContent = transaction.qrData;

            // A transaction with no QR data hides the image, and it becomes visible again only
            // when a later bitmap loads into this holder.
            if (qrContent == null) {
                holder.qrImage.setVisibility(View.GONE);
                return;
            }

            // Mark ViewHolder with current QR content for recycling check
            holder.qrImage.setTag(qrContent);

            // Generate QR in background thread
            new Thread(() -> {
                try {
                    // square QR sized by the larger view dimension
                    int size = Math.max(holder.qrImage.getWidth(), holder.qrImage.getHeight());
                    // Falls back to a 512 x 512 bitmap when the view has not been measured yet.
                    if (size <= 0) size = 512; // fallback

                    Bitmap bitmap = Utils.encodeAsBitmap(qrContent, size, size);

                    // View updates are posted to the UI thread, because views may only be changed
                    // there.
                    holder.qrImage.post(() -> {
                        // Check ViewHolder still shows same QR
                        if (qrContent.equals(holder.qrImage.getTag())) {
                            holder.qrImage.setImageBitmap(bitmap);
                            holder.qrImage.setVisibility(View.VISIBLE);
                        }
                    });

                } catch (Exception e) {
                    // If encoding fails the image is hidden, again only if the holder still shows
                    // the same content.
                    holder.qrImage.post(() -> {
                        if (qrContent.equals(holder.qrImage.getTag())) {
                            holder.qrImage.setVisibility(View.GONE);
                        }
                    });
                }
            }).start();
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        /**
         * Holds the text and QR views of one page layout, so binding does not look them up again.
         */
        static class VH extends RecyclerView.ViewHolder {
            TextView textView;
            ImageView qrImage;
            VH(View itemView) {
                super(itemView);
                textView = itemView.findViewById(R.id.text);
                qrImage = itemView.findViewById(R.id.image_qr);
            }
        }
    }
}
