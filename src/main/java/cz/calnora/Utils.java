package cz.calnora;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;
import com.google.api.services.gmail.GmailScopes;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import cz.calnora.eet.babisjevul.R;

/**
 * Static helpers shared by the whole app: dates, files (a plain folder or a content: tree),
 * dialogs, keyboard, sharing and small conversions.
 */
public class Utils {

  public static final String MIME_BIN = "application/octet-stream";
  public static final String MIME_CSV = "text/csv";
  public static final String MIME_JSON = "application/json";
  public static final String MIME_TXT = "text/plain";
  public static final String MIME_XML = "text/xml";
  public static final String MIME_ZIP = "application/zip";
  private static final String MIME_PDF = "application/pdf";

  /** Message of the last saveFile: where the file went, or why it failed. */
  public static String lastResult = "";
  /** Error text of the last failed file operation. */
  public static String lastError = "";

  // ---------------------------------------------------------------- files

  /** File extension for a MIME type, with the dot; binary files keep their bare name. */
  private static String getExtension(String mime) {
    if (MIME_CSV.equals(mime)) return ".csv";
    if (MIME_JSON.equals(mime)) return ".json";
    if (MIME_TXT.equals(mime)) return ".txt";
    if (MIME_XML.equals(mime)) return ".xml";
    if (MIME_ZIP.equals(mime)) return ".zip";
    if (MIME_PDF.equals(mime)) return ".pdf";
    // Other types, MIME_BIN among them, get no extension.
    return "";
  }

  /**
   * Opens a new file name (+ the extension of mime) in dir for writing. dir is a folder path or a
   * content: tree picked through the storage access framework.
   */
  public static OutputStream openFile(Context context, String dir, String name, String mime) throws Exception {
    if (dir.startsWith("content:")) {
      DocumentFile tree = DocumentFile.fromTreeUri(context, Uri.parse(dir));
      if (tree == null) throw new Exception("Folder " + dir + " is not accessible.");
      DocumentFile old = tree.findFile(name + getExtension(mime));
      // Removed first so the new file takes its place, as FileOutputStream does in a plain folder,
      // rather than sitting next to it.
      if (old != null) old.delete();
      // the provider adds the extension by the MIME type itself
      DocumentFile file = tree.createFile(mime, name);
      if (file == null) throw new Exception("File " + name + " can not be created in " + dir + ".");
      return context.getContentResolver().openOutputStream(file.getUri());
    }
    File folder = new File(dir);
    // If mkdirs fails, the FileOutputStream below throws and the caller reports it.
    if (!folder.exists()) folder.mkdirs();
    // An existing file of that name is truncated and overwritten.
    return new FileOutputStream(new File(folder, name + getExtension(mime)));
  }

  /**
   * Writes data (UTF-8) to dir/name + extension. Returns 0 on success, 1 on failure; lastResult
   * holds the message for the user either way.
   */
  public static int saveFile(Context context, String dir, String name, String mime, String data) {
    try {
      OutputStream os = openFile(context, dir, name, mime);
      os.write(data.getBytes("UTF-8"));
      os.close();
      // Cleared on success, so lastError always belongs to the last attempt.
      lastError = "";
      lastResult = context.getString(R.string.File_successfully_created) + "\n" + getDisplayName(dir, name, mime);
      return 0;
    } catch (Exception e) {
      lastError = getExceptionMessage(e);
      lastResult = context.getString(R.string.Error_on_create_file) + "\n" + getDisplayName(dir, name, mime) + "\n\n" + lastError;
      return 1;
    }
  }

  /** A path or content: tree with the file name as the user reads it. */
  public static String getDisplayName(String dir, String name, String mime) {
    if (dir.startsWith("content:")) {
      String segment = Uri.parse(dir).getLastPathSegment();
      // A tree shows by its last segment, e.g. "primary:Documents".
      dir = (segment != null ? segment : dir);
    }
    // A volume root ends in ':' and gets no slash: "primary:" + "data.csv" gives
    // "primary:data.csv", "/sdcard/Export" gives "/sdcard/Export/data.csv".
    if (!dir.endsWith("/") && !dir.endsWith(":")) dir += "/";
    return dir + name + getExtension(mime);
  }

  public static String loadFile(Context context, String path) {
    return loadFile(context, path, "UTF-8");
  }

  /** The whole file (a path or a content: URI) as text; "" when it can not be read. */
  public static String loadFile(Context context, String path, String charset) {
    try {
      InputStream is = path.startsWith("content:")
          ? context.getContentResolver().openInputStream(Uri.parse(path))
          : new FileInputStream(path);
      byte[] data = convertStreamToByteArray(is);
      is.close();
      // "" means both an unreadable file and an empty one; lastError tells them apart only after a
      // failure.
      return new String(data, charset);
    } catch (Exception e) {
      lastError = getExceptionMessage(e);
      Log.d("Utils", "loadFile " + path + ": " + e);
      return "";
    }
  }

  /**
   * Writes text in charset to a plain path. Failures only go to lastError and the log; the caller
   * gets no result.
   */
  public static void saveFileBinary(String path, String text, String charset) {
    try {
      FileOutputStream os = new FileOutputStream(path);
      os.write(text.getBytes(charset));
      os.close();
    } catch (Exception e) {
      lastError = getExceptionMessage(e);
      Log.d("Utils", "saveFileBinary " + path + ": " + e);
    }
  }

  public static void createFileFromInputStream(InputStream is, String path) {
    try {
      FileOutputStream os = new FileOutputStream(path);
      byte[] buffer = new byte[4096];
      int length;
      // read gives -1 at the end and never 0 for a non-empty buffer, so > 0 stops at the same
      // place. is stays open for the caller.
      while ((length = is.read(buffer)) > 0) {
        os.write(buffer, 0, length);
      }
      os.close();
    } catch (Exception e) {
      lastError = getExceptionMessage(e);
      Log.d("Utils", "createFileFromInputStream " + path + ": " + e);
    }
  }

  /**
   * Reads to the end; the caller still closes is.
   */
  public static byte[] convertStreamToByteArray(InputStream is) throws java.io.IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    int length;
    while ((length = is.read(buffer)) != -1) {
      baos.write(buffer, 0, length);
    }
    return baos.toByteArray();
  }

  // ---------------------------------------------------------------- dates

  private static String format(String pattern, long time) {
    // A new formatter per call, as SimpleDateFormat is not thread-safe; default locale and time
    // zone.
    return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
  }

  /** Local time for file names, e.g. 20240305_143000. */
  public static String getFileTimestamp(long time) {
    return format("yyyyMMdd_HHmmss", time);
  }

  public static String getFileTimestamp() {
    return getFileTimestamp(System.currentTimeMillis());
  }

  public static String getDateAsString(long time) {
    return sk.meldelor.qrpay_lib.Utils.getDateAsString(time);
  }

  public static String getDateAsFixedString(long time) {
    return format("dd.MM.yyyy", time);
  }

  public static String getDatetimeAsString(long time) {
    return sk.meldelor.qrpay_lib.Utils.getDatetimeAsString(time);
  }

  public static String getDatetimeAsFixedString(long time) {
    return format("dd.MM.yyyy HH:mm:ss", time);
  }

  public static String getDatetimeAsStringWithoutSeconds(long time) {
    return format("d.M.yyyy H:mm", time);
  }

  /**
   * Parses "d.M.yyyy H:mm" in local time; 0 when the text is blank (no date given).
   * @throws IllegalArgumentException when the text is no such date
   */
  public static long getDatetimeAsLong(String datetime) {
    // Blank text gives 0; null text throws NullPointerException.
    if (datetime.trim().isEmpty()) return 0;
    try {
      SimpleDateFormat sdf = new SimpleDateFormat("d.M.yyyy H:mm", Locale.getDefault());
      // Not lenient, so "31.2.2024 10:00" is rejected instead of rolling over into March.
      sdf.setLenient(false);
      return sdf.parse(datetime.trim()).getTime();
    } catch (ParseException e) {
      throw new IllegalArgumentException("no date: " + datetime, e);
    }
  }

  public static boolean isTheSameDay(long time1, long time2) {
    Calendar cal1 = Calendar.getInstance();
    cal1.setTimeInMillis(time1);
    Calendar cal2 = Calendar.getInstance();
    cal2.setTimeInMillis(time2);
    // Both in the default time zone; 31.12. and 1.1. of the next year share no year and so differ.
    return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
  }

  /** A time zone offset in milliseconds as "UTC+01:00". */
  public static String getTimeZoneOffsetAsString(int offset) {
    // Whole minutes of the absolute offset, e.g. 3600000 gives "UTC+01:00" and -5400000 gives
    // "UTC-01:30".
    int minutes = Math.abs(offset) / 60000;
    return String.format(Locale.US, "UTC%s%02d:%02d", offset < 0 ? "-" : "+", minutes / 60, minutes % 60);
  }

  // ---------------------------------------------------------------- dialogs and UI

  public static void showDialogOK(Context context, String title, String message) {
    showDialogOK(context, title, message, null, null);
  }

  /**
   * Shows an OK dialog on the activity (from any thread). Without an activity the message only
   * goes to the log.
   */
  public static void showDialogOK(Context context, String title, String message, DialogInterface.OnClickListener okListener,
                                  DialogInterface.OnDismissListener dismissListener) {
    if (!(context instanceof Activity)) {
      Log.w("Utils", title + ": " + message);
      return;
    }
    final Activity activity = (Activity) context;
    // Runs at once on the UI thread, otherwise it is posted there.
    activity.runOnUiThread(() -> {
      if (activity.isFinishing()) return;
      // show() commits normally and throws once the activity has saved its state; the
      // AllowingStateLoss variant covers that case.
      DialogFragmentOk.newInstance(title, message, okListener, dismissListener).show(activity.getFragmentManager(), "dialogOk");
    });
  }

  /** As showDialogOK, also when the activity has already saved its state (after a callback). */
  public static void showDialogOKAllowingStateLoss(Context context, String title, String message) {
    if (!(context instanceof Activity)) {
      Log.w("Utils", title + ": " + message);
      return;
    }
    final Activity activity = (Activity) context;
    activity.runOnUiThread(() -> {
      if (activity.isFinishing()) return;
      // Commits even after the state is saved; the dialog may then be missing when the activity is
      // restored.
      activity.getFragmentManager().beginTransaction().add(DialogFragmentOk.newInstance(title, message), "dialogOk").commitAllowingStateLoss();
    });
  }

  /** A spinner shown while an outside app or device handles a payment. */
  public static ProgressDialog createProgressDialog(Activity activity) {
    ProgressDialog progressDialog = new ProgressDialog(activity);
    progressDialog.setMessage(activity.getString(R.string.In_progress_));
    progressDialog.setCancelable(false);
    // Already showing on return; the caller ends it with closeProgressDialog.
    progressDialog.show();
    return progressDialog;
  }

  /** Dismisses the spinner unless its activity is already gone (with its window). */
  public static void closeProgressDialog(ProgressDialog progressDialog, Activity activity) {
    if (progressDialog == null || !progressDialog.isShowing()) return;
    // The window of a finished or destroyed activity is gone, and dismissing into it can throw, so
    // the spinner is left to go with it.
    if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
    progressDialog.dismiss();
  }

  /** Keeps the current orientation, so a long task is not cut by a recreated activity. */
  public static void lockScreenOrientation(Activity activity) {
    if (activity == null) return;
    // The rotation is relative to the device's natural orientation. ROTATION_0 is landscape on a
    // natural-landscape device and portrait on a natural-portrait one, so each branch takes both
    // meanings to tell normal from reversed.
    int rotation = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
    boolean landscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    int orientation;
    if (landscape) {
      orientation = (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90)
          ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
    } else {
      orientation = (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270)
          ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
    }
    activity.setRequestedOrientation(orientation);
  }

  public static void unlockScreenOrientation(Activity activity) {
    if (activity == null) return;
    // Gives the orientation back to the sensor and system settings.
    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
  }

  public static void hideKeyboardFrom(Context context, View view) {
    InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
    // The view must be attached; a detached view has a null token and nothing is hidden.
    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
  }

  public static void showKeyboard(Dialog dialog) {
    if (dialog.getWindow() != null) {
      dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }
  }

  public static void scrollListViewToBottom(final ListView listView) {
    // Posted so the selection runs after the list has laid out its new items; an empty list is
    // left alone.
    listView.post(() -> {
      if (listView.getAdapter() != null && listView.getAdapter().getCount() > 0) {
        listView.setSelection(listView.getAdapter().getCount() - 1);
      }
    });
  }

  public static int dp2px(Context context, int dp) {
    // Truncated, e.g. 16 dp at density 1.5 gives 24 px.
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
  }

  /** The color of a pressed button: the same hue, 20 % darker. */
  public static int getColorPressed(int color) {
    float[] hsv = new float[3];
    Color.colorToHSV(color, hsv);
    // Only the brightness drops and alpha is kept, e.g. V 0.5 becomes 0.4.
    hsv[2] *= 0.8f;
    return Color.HSVToColor(Color.alpha(color), hsv);
  }

  // ---------------------------------------------------------------- sharing

  private static File createShareFile(Context context, String fileName) {
    File dir = context.getExternalFilesDir(null);
    // The external files directory is null when that storage is not available; the internal one is
    // used then.
    if (dir == null) dir = context.getFilesDir();
    return new File(dir, fileName);
  }

  private static void sharePdfFile(Activity activity, String subject, String text, File file) {
    Uri uri = FileProvider.getUriForFile(activity, activity.getString(R.string.file_provider_authority_ekasa), file);
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType(MIME_PDF);
    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
    intent.putExtra(Intent.EXTRA_TEXT, text);
    intent.putExtra(Intent.EXTRA_STREAM, uri);
    // Lets the receiving app read the content URI of the PDF.
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    activity.startActivity(Intent.createChooser(intent, subject));
  }

  /** Shares body (monospaced text) as a PDF file named fileName. */
  public static void sharePdf(Activity activity, String subject, String text, String body, String fileName, int fontSize) {
    File file = createShareFile(activity, fileName);
    try {
      new PdfCreator().createFile(file.getAbsolutePath(), body, true, null,
          cz.calnora.eet.babisjevul.Configuration.getLineLength(activity), fontSize);
    } catch (RuntimeException e) {
      showDialogOK(activity, subject, String.valueOf(e.getCause()));
      return;
    }
    sharePdfFile(activity, subject, text, file);
  }

  /** Shares the print objects (text lines, images, "QR: " codes) as a PDF file named fileName. */
  public static void sharePdf(Activity activity, String subject, String text, List<Object> printObjects, String fileName, int fontSize) {
    File file = createShareFile(activity, fileName);
    try {
      new PdfCreator().createFile(file.getAbsolutePath(), printObjects, true,
          cz.calnora.eet.babisjevul.Configuration.getLineLength(activity), fontSize);
    } catch (RuntimeException e) {
      showDialogOK(activity, subject, String.valueOf(e.getCause()));
      return;
    }
    sharePdfFile(activity, subject, text, file);
  }

  public static void shareText(Activity activity, String subject, String text) {
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType(MIME_TXT);
    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
    intent.putExtra(Intent.EXTRA_TEXT, text);
    activity.startActivity(Intent.createChooser(intent, subject));
  }

  /** Hands an e-mail with an optional attachment to the user's mail app. */
  public static void sendTo(Context context, String email, String subject, String text, String attachmentPath) {
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType(MIME_TXT);
    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
    intent.putExtra(Intent.EXTRA_TEXT, text);
    // A missing or null attachment still sends the mail, just without the file.
    if (attachmentPath != null && new File(attachmentPath).exists()) {
      Uri uri = FileProvider.getUriForFile(context, context.getString(R.string.file_provider_authority_ekasa), new File(attachmentPath));
      intent.putExtra(Intent.EXTRA_STREAM, uri);
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
    Intent chooser = Intent.createChooser(intent, subject);
    // The context may not be an activity, and a start from outside an activity needs a new task.
    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(chooser);
  }

  /**
   * True when the signed-in Google account may use Gmail. Otherwise asks for the permission
   * (result to requestCode of the activity) or tells to sign in first, and gives false.
   */
  public static boolean checkGmailPermissions(Context context, int requestCode) {
    GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
    if (account == null) {
      showDialogOK(context, "Gmail", "Nejprve se přihlaste ke svému účtu Google.");
      return false;
    }
    Scope scope = new Scope(GmailScopes.GMAIL_MODIFY);
    // GMAIL_MODIFY is the one scope checked and requested.
    if (GoogleSignIn.hasPermissions(account, scope)) return true;
    // A non-activity context can not receive the result, so nothing is asked and the answer is
    // just false.
    if (context instanceof Activity) GoogleSignIn.requestPermissions((Activity) context, requestCode, account, scope);
    return false;
  }

  // ---------------------------------------------------------------- misc

  public static String md5(String s) throws Exception {
    return sk.meldelor.qrpay_lib.Utils.md5(s);
  }

  public static int rnd(int maxValue) {
    return sk.meldelor.qrpay_lib.Utils.rnd(maxValue);
  }

  public static void sleep(long msec) {
    try {
      // An interrupt only ends the sleep early; the thread's interrupted flag is not set again.
      Thread.sleep(msec);
    } catch (InterruptedException ex) {
    }
  }

  /** A value of android.os.SystemProperties; null when it can not be read. */
  public static String getAndroidOsSystemProperty(String key) {
    try {
      // A hidden platform class, reached by reflection; any failure, including a blocked or
      // missing method, gives null.
      Class<?> c = Class.forName("android.os.SystemProperties");
      return (String) c.getMethod("get", String.class).invoke(null, key);
    } catch (Throwable e) {
      return null;
    }
  }

  public static String getAppVersion(Context context) {
    try {
      String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
      // "" when the version is unknown or the package info can not be read.
      return version != null ? version : "";
    } catch (Exception e) {
      return "";
    }
  }

  public static boolean isPackageInstalled(Context context, String packageName) {
    return sk.meldelor.qrpay_lib.Utils.isPackageInstalled(context, packageName);
  }

  public static boolean isNetworkAvailable(Context context) {
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // A missing manager or no active network means false.
    NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
    return info != null && info.isConnected();
  }

  public static String stripHtml(String html) {
    if (html == null) return "";
    // Tags are dropped, entities decoded, and outer whitespace trimmed.
    return Html.fromHtml(html).toString().trim();
  }

  /** The string of strId in the language lang (SK, CS, HU, DE...), whatever the device locale. */
  public static String getString(Context context, int strId, String lang) {
    if (lang == null) return context.getString(strId);
    // A copy, so the app's own configuration keeps its locale.
    Configuration conf = new Configuration(context.getResources().getConfiguration());
    // "SK" becomes "sk", the form of the resource qualifiers.
    conf.setLocale(new Locale(lang.toLowerCase(Locale.ROOT)));
    return context.createConfigurationContext(conf).getResources().getString(strId);
  }

  /** Text without accents, e.g. "Účtenka" gives "Uctenka". */
  public static String removeDiacritics(String text) {
    if (text == null) return null;
    // NFD splits "Ú" into "U" and a combining acute, which the pattern removes. Letters with no
    // decomposition, such as "ł", stay.
    return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
  }

  /** As removeDiacritics, and every character left outside ASCII becomes '?', for ASCII-only displays. */
  public static String removeDiacriticsChars(String text) {
    // Null text throws NullPointerException here, as removeDiacritics returns null for it.
    return removeDiacritics(text).replaceAll("[^\\x00-\\x7F]", "?");
  }

  /** Text in code page 852 (Latin-2 of the receipt printers). */
  public static byte[] getBytesAsCP852(String text) {
    try {
      // Where the runtime lacks Cp852, the text goes without accents, with '?' for what is left
      // and in the default charset.
      return text.getBytes(Charset.forName("Cp852"));
    } catch (Exception e) {
      return removeDiacriticsChars(text).getBytes();
    }
  }

  public static String trimRight(String text) {
    // Only trailing whitespace, newlines included, e.g. "Total 5 \n\n" gives "Total 5".
    return text.replaceAll("\\s+$", "");
  }

  public static String getExceptionMessage(Exception e) {
    String message = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.getClass().getSimpleName();
    // The cause is added only if the message does not already hold its text, so a wrapper that
    // repeats it shows it once.
    if (e.getCause() != null && e.getCause().getLocalizedMessage() != null && !message.contains(e.getCause().getLocalizedMessage())) {
      message += "\n" + e.getCause().getLocalizedMessage();
    }
    return message;
  }
}
