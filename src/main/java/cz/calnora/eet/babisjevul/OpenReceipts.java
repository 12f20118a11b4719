/*
 * Manages open accounts stored in the local EetDb and, when the app is an API client for them,
 * mirrored to the server at ApiUrl + "/receipts/open". An account is locked to a terminal by
 * storing that terminal's id as its device id; an empty id means free. Local saves replace any
 * account with the same name by delete then insert. commWithServer sends unlock, put, delete and
 * fetch steps in that order and stops at the first failed step. crudAndStartDialog runs it on a
 * plain thread, or in a progress task that opens the tables screen or an open-accounts dialog
 * after success.
 */
package cz.calnora.eet.babisjevul;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import cz.calnora.SoapCommunicator;
import cz.calnora.Utils;

import java.util.ArrayList;
import java.util.List;

public class OpenReceipts {

    /**
     * Dialog code that makes the post-server step open ActivityTables; equal to the request code
     * used for that screen.
     */
    public static int DIALOG_TABLES = 8;
    /**
     * Last server reply body, shared by every call because it is static; returned by getLastData.
     */
    private static String data;

    /**
     * Frees the open account with that name by clearing its device id; does nothing when no such
     * account exists.
     */
    public static void unlockOpenReceiptByName(Context ctx, String name) {
        EetDb dbPlatby = new EetDb();
        Receipt rOld = dbPlatby.getOpenReceiptByName(ctx, name);
        if (rOld != null) {
            rOld.setDeviceId("");
            dbPlatby.updateReceipt(ctx, rOld);
        }
    }

    public static boolean isLocked(Context ctx, Receipt rNew) {
        // Locked only when some other terminal's id is stored; a null receipt or an empty id
        // counts as free.
        return rNew != null && !TextUtils.isEmpty(rNew.getDeviceId()) && !Configuration.getTerminalId(ctx).equals(rNew.getDeviceId());
    }

    /**
     * Opens the account recId on this terminal: it is locked to this terminal and the account
     * edited so far (editedName) is released. Returns the account, or null when it is gone.
     */
    public static Receipt open(AppCompatActivity activity, long recId, String editedName) {
        EetDb db = new EetDb();
        Receipt opened = db.getReceiptById(activity, recId);
        if (opened == null) return null;
        // previousName is the account edited before, unless it is empty or the very account being
        // opened, so reopening an account never unlocks it.
        String previousName = TextUtils.isEmpty(editedName) || editedName.equals(opened.getName()) ? null : editedName;
        if (previousName != null) {
            unlockOpenReceiptByName(activity, previousName);
        }
        opened.setDeviceId(Configuration.getTerminalId(activity));
        db.updateReceipt(activity, opened);
        // In API mode the items are loaded so the full account is sent. The previous account is
        // unlocked on the server first, on a background thread with no dialog.
        if (Configuration.isApiClientForOpenReceipts(activity)) {
            opened.setItems(db.getItemsByTypeAndParentId(activity, 0, recId));
            crudAndStartDialog(activity, -1, opened, null, previousName, false, null);
        }
        return opened;
    }

    /**
     * Saves the screen's lines as the open account name, added to the lines of existingOrNull when
     * given (unless the screen was opened from that account, editedName, and so holds its lines),
     * and sends the new lines to the order printers.
     */
    public static Receipt save(Context ctx, String name, Receipt existingOrNull, String editedName, List<Item> screenLines, String comment, String note) {
        List<Item> lines = new ArrayList<>();
        // The existing account's lines are merged in unless editedName names it, because then the
        // screen already shows them. For example, adding to table A from a screen opened on table
        // B keeps A's lines plus the screen's.
        if (existingOrNull != null && !TextUtils.equals(editedName, existingOrNull.getName())) {
            lines.addAll(new EetDb().getItemsByTypeAndParentId(ctx, 0, existingOrNull.getId()));
        }
        for (Item item : screenLines) {
            // Skips blank lines, meaning an empty name and a zero amount. Items are copied so
            // later edits on the screen do not change the saved account.
            if (!item.name.isEmpty() || item.amount != 0) lines.add(new Item(item));
        }

        Receipt opened = new Receipt();
        opened.setType(EetDb.RECEIPT_TYPE_OPEN);
        opened.setName(name);
        // An empty comment keeps the existing account's comment.
        opened.setComment(existingOrNull != null && TextUtils.isEmpty(comment) ? existingOrNull.getComment() : comment);
        opened.setNote(note);
        // A saved account starts unlocked.
        opened.setDeviceId("");
        opened.setDatetime();
        opened.setItems(lines);
        opened.setSum(Receipt.getSumByItems(lines));

        // Lines go to the order printers only when at least one is configured, and before the
        // account is stored.
        if (Configuration.getOrdersPrinter(ctx) > 0 || Configuration.getOrdersPrinter2(ctx) > 0) {
            Order.processOrderByReceipt(ctx, opened);
        }
        saveOpenReceipt(ctx, opened);
        return opened;
    }

    /**
     * Replaces by name: the old account and its items are deleted, then the new one is inserted,
     * so saving twice under one name leaves one account.
     */
    public static void saveOpenReceipt(Context ctx, Receipt rNew) {
        EetDb dbPlatby = new EetDb();
        Receipt rOld = dbPlatby.getOpenReceiptByName(ctx, rNew.getName());
        if (rOld != null) {
            dbPlatby.deleteReceipt(ctx, rOld.getId());
            dbPlatby.deleteReceiptItemsByParentId(ctx, rOld.getId());
        }
        dbPlatby.insertReceipt(ctx, rNew);
    }

    public static void deleteOpenReceipt(Context ctx, Receipt rNew) {
        EetDb dbPlatby = new EetDb();
        Receipt rOld = dbPlatby.getOpenReceiptByName(ctx, rNew.getName());
        if (rOld != null) {
            dbPlatby.deleteReceipt(ctx, rOld.getId());
            dbPlatby.deleteReceiptItemsByParentId(ctx, rOld.getId());
        }
        if (Configuration.isApiClientForOpenReceipts(ctx)) {
            // In API mode ctx must be an AppCompatActivity because of this cast.
            crudAndStartDialog((AppCompatActivity) ctx, -1, null, rNew, null, false, null);
        }
    }

    public static void crudAndStartDialog(final AppCompatActivity activity, final int dialog, final Receipt receiptToSend, final Receipt receiptToDelete, final String receiptNameToUnlock, final boolean isDisconnect, final String currentReceiptName) {
        // -1 means no dialog: the server call runs on a plain thread and its error text is
        // dropped.
        if (dialog == -1) {
            (new Thread() {
                @Override
                public void run() {
                    commWithServer(activity, receiptToSend, receiptToDelete, receiptNameToUnlock, isDisconnect, null);
                }
            }).start();
        } else {
            new TaskLongOperation(activity, R.string.Open_receipts) {

                @Override
                protected String doInBackground(String... params) {
                    return commWithServer(activity, receiptToSend, receiptToDelete, receiptNameToUnlock, isDisconnect, null);
                }

                @Override
                protected void onPostExecute(String s) {
                    super.onPostExecute(s);
                    // The follow-up screen opens only on success, when the returned error text is
                    // null.
                    if (s == null) {
                        startDialogAfterCommWithServer(activity, dialog, currentReceiptName);
                    }
                }

            }.execute();
        }
    }

    public static String getLastData() {
        return data;
    }

    /**
     * Returns null on success or an error text. response starts at 201 so the first requested step
     * runs, and each later step runs only while the last code was 200 or 201. For example, an
     * unlock answered with 409 skips the rest and returns "Http error 409".
     */
    public static String commWithServer(Context ctx, Receipt receiptToSend, Receipt receiptToDelete, String receiptNameToUnlock, boolean isDisconnect, String currentReceiptName) {
        SoapCommunicator sc = new SoapCommunicator();
        String url = Configuration.getApiUrl(ctx) + "/receipts/open";
        data = null;
        int response = 201;

        //unlock
        if (receiptNameToUnlock != null) {
            data = sc.https2(url, "PATCH", receiptNameToUnlock, Configuration.getTimeout(ctx));
            response = sc.getResponseCode();
        }

        //add or update
        if (receiptToSend != null && (response == 200 || response == 201)) {
            data = sc.https2(url, "PUT", receiptToSend.getReceiptAsJsonString(), Configuration.getTimeout(ctx));
            response = sc.getResponseCode();
        }

        //delete
        if (receiptToDelete != null && (response == 200 || response == 201)) {
            data = sc.https2(url, "DELETE", receiptToDelete.getName(), Configuration.getTimeout(ctx));
            response = sc.getResponseCode();
        }

        //get all and update local database
        if (isDisconnect && (response == 200 || response == 201)) {
            data = sc.https2(url, "GET", null, Configuration.getTimeout(ctx));
            response = sc.getResponseCode();
            if (response == 200) {
                ArrayList<Receipt> list = new ArrayList<>();
                try {
                    DataHelper.setReceiptsByJsonString(data, list);
                } catch (Exception ex) {
                    return "Error parsing data from server: " + ex.getMessage() + "\n\n" + data;
                }

                EetDb dbPlatby = new EetDb();
                List<Receipt> open = new ArrayList<>();
                dbPlatby.getReceiptsByType(ctx, open, 1);
                for (Receipt r : open) {
                    // Items are removed first through their parent ids, which are lost once the
                    // receipts are deleted.
                    dbPlatby.deleteReceiptItemsByParentId(ctx, r.getId());
                }
                dbPlatby.deleteReceipts(ctx, Integer.valueOf(1), 0L, Long.MAX_VALUE);
                dbPlatby.insertListReceipts(ctx, list);
            }
        }

        //get only one receipt
        if (currentReceiptName != null && (response == 200 || response == 201)) {
            // The name is URL-encoded into the path, and the reply is left in data for
            // getLastData.
            url = url + "/name=" + Uri.encode(currentReceiptName);
            data = sc.https2(url, "GET", null, Configuration.getTimeout(ctx));
            response = sc.getResponseCode();
        }


        if (response == 200 || response == 201)
            return null;

        // Codes below 200 report the communicator's error message. A 400 shows the server text
        // with HTML stripped, followed by the raw body.
        if (response < 200) {
            return "Error " + response + "\n\n" + sc.getErrorMessage();
        } else if (response == 400) {
            return Utils.stripHtml(data) + "\n\n" + data;
        } else {
            return "Http error " + response + "\n\n" + data;
        }
    }

    private static void startDialogAfterCommWithServer(AppCompatActivity activity, int dialog, final String currentReceiptName) {
        // Code 8 opens ActivityTables only when tables are enabled, codes 0 and 1 open the
        // open-accounts dialog, and any other code opens nothing.
        if (dialog == DIALOG_TABLES) {
            if (Configuration.isTables(activity)) {
                activity.startActivityForResult(new Intent(activity, ActivityTables.class)
                        .putExtra("EditedReceiptName", currentReceiptName), 8);
            }
        } else if (dialog == 0 || dialog == 1) {
            DialogFragmentOpenReceipts df = DialogFragmentOpenReceipts.newInstance(dialog);
            df.show(activity.getSupportFragmentManager(), "dialogSaveOpenReceipt");
        }
    }

    public static void continueAfterCheckPrintOrder(AppCompatActivity activity, String tableName, Receipt opened) {
        // In API mode, opened is sent to the server first and the tables screen then receives
        // tableName; otherwise the tables screen opens at once without a name.
        if (Configuration.isApiClientForOpenReceipts(activity)) {
            crudAndStartDialog(activity, DIALOG_TABLES, opened, null, null, false, tableName);
        } else {
            if (Configuration.isTables(activity)) {
                activity.startActivityForResult(new Intent(activity, ActivityTables.class), 8);
            }
        }
    }
}
