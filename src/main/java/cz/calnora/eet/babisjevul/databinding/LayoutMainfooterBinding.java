/*
 * Gives typed access to the views of the layout_mainfooter layout: two buttons, a LinearLayout
 * named linearLayoutWares and a HorizontalScrollView, all under a LinearLayout root. inflate
 * creates the tree and hands the root to bind. bind finds the four children by id in a fixed order
 * and returns a read-only binding, or throws a NullPointerException naming the first id that is
 * missing.
 */
package cz.calnora.eet.babisjevul.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.calnora.eet.babisjevul.R;

public final class LayoutMainfooterBinding implements ViewBinding {
  /**
   * Private; getRoot returns it typed as LinearLayout, so a caller can place the footer without a
   * cast.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonDone;

  @NonNull
  public final Button buttonList;

  @NonNull
  public final LinearLayout linearLayoutWares;

  @NonNull
  public final HorizontalScrollView scrollViewWare;

  private LayoutMainfooterBinding(@NonNull LinearLayout rootView, @NonNull Button buttonDone,
      @NonNull Button buttonList, @NonNull LinearLayout linearLayoutWares,
      @NonNull HorizontalScrollView scrollViewWare) {
    this.rootView = rootView;
    this.buttonDone = buttonDone;
    this.buttonList = buttonList;
    this.linearLayoutWares = linearLayoutWares;
    this.scrollViewWare = scrollViewWare;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root's layout attributes have no container to build params from, and the
   * view stays detached.
   */
  @NonNull
  public static LayoutMainfooterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutMainfooterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for layout params; attach is false so the inflater returns the
    // footer root itself, and the manual addView below runs only when asked for, which needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.layout_mainfooter, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutMainfooterBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // The order below decides which id the error names; with button_list and scrollView_ware
      // both absent, it names button_list.
      id = R.id.button_done;
      Button buttonDone = ViewBindings.findChildViewById(rootView, id);
      if (buttonDone == null) {
        break missingId;
      }

      id = R.id.button_list;
      Button buttonList = ViewBindings.findChildViewById(rootView, id);
      if (buttonList == null) {
        break missingId;
      }

      id = R.id.linearLayout_wares;
      // The lookup result is assigned to a LinearLayout, so a view with this id of another type
      // fails here with ClassCastException rather than the missing-view error.
      LinearLayout linearLayoutWares = ViewBindings.findChildViewById(rootView, id);
      if (linearLayoutWares == null) {
        break missingId;
      }

      id = R.id.scrollView_ware;
      HorizontalScrollView scrollViewWare = ViewBindings.findChildViewById(rootView, id);
      if (scrollViewWare == null) {
        break missingId;
      }

      return new LayoutMainfooterBinding((LinearLayout) rootView, buttonDone, buttonList,
          linearLayoutWares, scrollViewWare);
    }
    // Reached only by a break, so id is the failed lookup, shown by its resource name, for example
    // one ending in id/scrollView_ware.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
