package cz.calnora.eet.babisjevul;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import androidx.startup.AppInitializer;
import androidx.work.WorkManagerInitializer;
import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The app as its host starts it, for the tests. */
final class TestApp {
  private TestApp() {
  }

  /** Android creates the manifest's providers at start; Robolectric does not, so androidx.startup's runs here. */
  static void initProviders() {
    // Only WorkManager's initializer, with whatever it depends on, is run here; other providers in
    // the manifest stay uncreated.
    AppInitializer.getInstance(RuntimeEnvironment.getApplication()).initializeComponent(WorkManagerInitializer.class);
  }

  /** Starts an activity as the launcher or a menu would, and lets it settle. */
  static <T extends Activity> T start(Class<T> activity, Intent intent) {
    initProviders();
    // setup() takes the activity through create, start and resume and makes it visible, so its
    // views can be clicked.
    T started = Robolectric.buildActivity(activity, intent).setup().get();
    idle();
    return started;
  }

  static ActivityMain startMain() {
    return start(ActivityMain.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
  }

  /** Runs what is queued on the main looper, and what background work posts back, for a while. */
  static void idle() {
    // Five steps of 200 ms move the main looper's clock 1 s in all. Work that background threads
    // post back between the steps is run too.
    for (int i = 0; i < 5; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }
  }
}
