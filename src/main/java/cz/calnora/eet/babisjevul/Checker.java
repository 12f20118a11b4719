package cz.calnora.eet.babisjevul;

import android.content.Context;
import android.text.SpannableStringBuilder;

import cz.calnora.preference.PreferenceHelper;

import java.util.List;

/**
 * Counts what is still waiting to be sent (receipts without a receipt id, back-office uploads,
 * e-mails) and describes it for ActivityChecker. One instance per process.
 */
public class Checker {
  private static Checker instance;

  public int notSentReceipts;
  public int notSentToBackoffice;
  public int notSentMails;
  public long lastCheck;

  /**
   * Created on the first call; every caller shares these counts and the time of the last check.
   */
  public static Checker getInstance() {
    if (instance == null) instance = new Checker();
    return instance;
  }

  private Checker() {
  }

  /**
   * Synchronized so that two checks never interleave their writes to the counts.
   */
  public synchronized void check(Context context) {
    EetDb db = new EetDb();
    notSentReceipts = db.getCountReceiptsNotSent(context);
    int backoffice = 0;
    int mails = 0;
    List<Message> messages = db.getMessages(context);
    for (Message message : messages) {
      // The back-office subject is tested first, so a back-office message whose src holds "@"
      // counts only as back-office, never as an e-mail.
      if (Backoffice.BACKOFFICE_SUBJECT.equals(message.subject)) {
        backoffice++;
      } else if (message.src != null && message.src.contains("@")) {
        mails++;
      }
    }
    // The counts are built in locals and stored only after the loop.
    notSentToBackoffice = backoffice;
    notSentMails = mails;
    lastCheck = System.currentTimeMillis();
  }

  /**
   * One line per count; counts above zero are red. With refresh the counts are taken anew first.
   */
  public CharSequence createDescription(Context context, boolean refresh) {
    // A lastCheck of 0 means no check has run yet, so the first description always counts.
    if (refresh || lastCheck == 0) check(context);
    SpannableStringBuilder sb = new SpannableStringBuilder();
    appendLine(sb, "Neodoslané doklady: ", notSentReceipts);
    appendLine(sb, "Neodoslané do back-office: ", notSentToBackoffice);
    appendLine(sb, "Neodoslané e-maily: ", notSentMails);
    sb.append("\n").append(Receipt.getDatetimeAsString(lastCheck));
    return sb;
  }

  private static void appendLine(SpannableStringBuilder sb, String label, int count) {
    sb.append(label);
    String value = String.valueOf(count);
    sb.append(count > 0 ? PreferenceHelper.getRedText(value) : value);
    sb.append("\n");
  }
}
