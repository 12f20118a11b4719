package cz.calnora.eet.babisjevul;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start on this machine (README): Robolectric is the app's host. It launches the manifest's launcher
 * activity as a launcher would on a fresh install, lets it settle, writes the window to target/start.png and prints
 * the texts of the visible views of every window, top to bottom. Run it with `mvn -B test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class Start {

  @Test
  public void start() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    TestApp.initProviders();
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    Class<? extends Activity> launcher =
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
    for (int i = 0; i < 10; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
    }

    List<View> windows = windowRoots();
    View main = activity.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(main.getWidth(), main.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    for (View window : windows) {
      int[] at = new int[2];
      window.getLocationOnScreen(at);
      canvas.save();
      canvas.translate(at[0], at[1]);
      window.draw(canvas);
      canvas.restore();
    }
    try (FileOutputStream out = new FileOutputStream("target/start.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("== " + launcher.getName() + " (screenshot: target/start.png)");
    for (View window : windows) {
      System.out.println("-- window " + window.getClass().getSimpleName());
      List<TextView> texts = new ArrayList<>();
      collect(window, texts);
      texts.sort((a, b) -> {
        int[] pa = new int[2];
        int[] pb = new int[2];
        a.getLocationOnScreen(pa);
        b.getLocationOnScreen(pb);
        return pa[1] != pb[1] ? Integer.compare(pa[1], pb[1]) : Integer.compare(pa[0], pb[0]);
      });
      for (TextView t : texts) {
        System.out.println(t.getText().toString().replace('\n', ' '));
      }
    }
  }

  private static void collect(View view, List<TextView> texts) {
    if (!view.isShown()) {
      return;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      texts.add((TextView) view);
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        collect(group.getChildAt(i), texts);
      }
    }
  }

  @SuppressWarnings("unchecked")
  private static List<View> windowRoots() throws Exception {
    Class<?> global = Class.forName("android.view.WindowManagerGlobal");
    Object instance = global.getMethod("getInstance").invoke(null);
    Field views = global.getDeclaredField("mViews");
    views.setAccessible(true);
    return new ArrayList<>((List<View>) views.get(instance));
  }
}
