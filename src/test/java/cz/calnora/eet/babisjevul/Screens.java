package cz.calnora.eet.babisjevul;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import cz.calnora.FileInfo;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** What a user does on the screens of the wares and settings tests: menus, file picker, dialogs. */
final class Screens {
  private Screens() {
  }

  /** A device with shared storage; Environment.isExternalStorageManager() looks at it. */
  static void sharedStorage() {
    ShadowEnvironment.addExternalDir("storage");
  }

  /** Grants or denies the all-files access the storage actions ask for (Android 11+). */
  static void allFilesAccess(boolean granted) {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app.getSystemService(AppOpsManager.class)).setMode("android:manage_external_storage",
        app.getApplicationInfo().uid, app.getPackageName(), granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
  }

  /** Starts what the main screen's menu entry starts (no PIN set), and returns the intent. */
  static Intent menuOfMain(ActivityMain main, int itemId) {
    shadowOf(main).clickMenuItem(itemId);
    TestApp.idle();
    // The intent is only recorded and taken from Robolectric's queue, not started; a second read
    // returns the next one or null.
    return shadowOf(main).getNextStartedActivity();
  }

  /** Chooses the entry of an options menu built by the activity (for menus without resource ids). */
  static void menu(Activity activity, int titleRes) {
    // A fresh menu filled by the activity itself, since items without ids cannot be clicked
    // through the shadow; titles match in the current locale.
    RoboMenu menu = new RoboMenu(activity);
    activity.onCreateOptionsMenu(menu);
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getTitle().toString().equals(activity.getString(titleRes))) {
        activity.onOptionsItemSelected(menu.getItem(i));
        TestApp.idle();
        return;
      }
    }
    fail("no menu entry " + activity.getString(titleRes));
  }

  /** Taps a file by name in the open file picker. */
  static void pickFile(Activity activity, String name) {
    android.app.DialogFragment picker =
        (android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag("dialogSelectFile");
    ListView list = picker.getDialog().findViewById(R.id.listView_files);
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      if (name.equals(((FileInfo) list.getAdapter().getItem(i)).name)) {
        // No view is passed; position and id are both the index.
        list.performItemClick(null, i, i);
        TestApp.idle();
        return;
      }
    }
    fail("no file " + name);
  }

  /** Lets background tasks (AsyncTask) finish and post their results. */
  static void waitFor(java.util.function.BooleanSupplier done) {
    // At most 100 rounds, each running 100 ms of the main looper and sleeping 50 ms for the
    // background thread; it returns after that even if done is still false, so callers assert the
    // state themselves.
    for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
      ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        // Keeps the interrupt flag set for the caller.
        Thread.currentThread().interrupt();
      }
    }
    TestApp.idle();
  }

  static AlertDialog lastAlert() {
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  static String lastAlertMessage() {
    return String.valueOf(shadowOf(lastAlert()).getMessage());
  }

  /** The texts of the shown views, in tree order. */
  static List<String> texts(View view) {
    List<String> texts = new ArrayList<>();
    collect(view, texts);
    return texts;
  }

  private static void collect(View view, List<String> texts) {
    // A hidden view hides its whole subtree, so nothing below it is collected.
    if (!view.isShown()) {
      return;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      texts.add(((TextView) view).getText().toString());
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        collect(group.getChildAt(i), texts);
      }
    }
  }

  /** The shown view with this text, for a tap. */
  static View withText(View view, String text) {
    // isShown also needs every parent visible, so text inside a hidden group is never returned,
    // though the search still walks it.
    if (view.isShown() && view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
      return view;
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        View found = withText(group.getChildAt(i), text);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /** The first preference the test accepts, searched through the nested screens. */
  static Preference preference(PreferenceGroup group, java.util.function.Predicate<Preference> which) {
    // Depth first; a group the predicate accepts is returned itself before its children are
    // searched.
    for (int i = 0; i < group.getPreferenceCount(); i++) {
      Preference preference = group.getPreference(i);
      if (which.test(preference)) {
        return preference;
      }
      if (preference instanceof PreferenceGroup) {
        Preference found = preference((PreferenceGroup) preference, which);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /** Taps a preference in the list of the (sub)screen that holds it. */
  static void tap(PreferenceScreen root, Preference preference) {
    PreferenceScreen screen = screenOf(root, preference);
    ListAdapter adapter = screen.getRootAdapter();
    for (int i = 0; i < adapter.getCount(); i++) {
      // Compared by identity with the adapter's items.
      if (adapter.getItem(i) == preference) {
        screen.onItemClick(null, null, i, 0);
        TestApp.idle();
        return;
      }
    }
    fail("not listed " + preference);
  }

  private static PreferenceScreen screenOf(PreferenceScreen screen, Preference preference) {
    PreferenceScreen found = null;
    for (int i = 0; i < screen.getPreferenceCount() && found == null; i++) {
      Preference child = screen.getPreference(i);
      if (child == preference) {
        return screen;
      }
      if (child instanceof PreferenceScreen) {
        found = screenOf((PreferenceScreen) child, preference);
      } else if (child instanceof PreferenceGroup) {
        // A plain group opens no screen of its own, so a preference inside it is tapped from this
        // screen.
        found = preference((PreferenceGroup) child, p -> p == preference) != null ? screen : null;
      }
    }
    // Null when the preference is not under this screen.
    return found;
  }

  /** Taps a text setting, types the value and confirms, as a user does. */
  static void enter(PreferenceScreen root, EditTextPreference preference, String value) {
    tap(root, preference);
    // Typed into the dialog's field; the positive button then stores the value.
    preference.getEditText().setText(value);
    ((AlertDialog) preference.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    TestApp.idle();
  }

  /** Presses the first shown button with this text. */
  static void click(Activity activity, String text) {
    View root = activity.getWindow().getDecorView();
    Button button = button(root, text);
    if (button == null) {
      throw new AssertionError("no button '" + text + "' in " + texts(root));
    }
    button.performClick();
    TestApp.idle();
  }

  private static Button button(View view, String text) {
    // Same rule as collect: a button under a hidden view is not pressed.
    if (!view.isShown()) {
      return null;
    }
    if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
      return (Button) view;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        Button found = button(((ViewGroup) view).getChildAt(i), text);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /** Starts the activity the given one asked for last, as Android would. */
  static <T extends Activity> T startNext(Activity from, Class<T> expected) {
    Intent next = shadowOf(from).getNextStartedActivity();
    // Checked before the start, so a wrong or missing intent fails with what was started.
    if (next == null || !expected.getName().equals(next.getComponent().getClassName())) {
      throw new AssertionError("started " + next + " instead of " + expected.getSimpleName());
    }
    return TestApp.start(expected, next);
  }
}
