/*
 * Collects the six views of the activity_wares2 screen under a LinearLayout root into final
 * fields. These are a floating action button, a categories container, a tree list, a wares list of
 * the project's DynamicListView type, a search view and a toolbar. inflate creates the tree and
 * calls bind. bind looks up each view in a fixed order and stops at the first one it cannot find,
 * throwing NullPointerException that names it.
 */
package cz.calnora.eet.babisjevul.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import cz.calnora.eet.babisjevul.DynamicListView;
import cz.calnora.eet.babisjevul.R;

public final class ActivityWares2Binding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FloatingActionButton fab;

  @NonNull
  public final LinearLayout linearLayoutCategories;

  @NonNull
  public final ListView listViewTree;

  @NonNull
  public final DynamicListView listViewWares;

  @NonNull
  public final SearchView searchview;

  @NonNull
  public final Toolbar toolbar;

  private ActivityWares2Binding(@NonNull LinearLayout rootView,
      @NonNull FloatingActionButton fab, @NonNull LinearLayout linearLayoutCategories,
      @NonNull ListView listViewTree, @NonNull DynamicListView listViewWares,
      @NonNull SearchView searchview, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.fab = fab;
    this.linearLayoutCategories = linearLayoutCategories;
    this.listViewTree = listViewTree;
    this.listViewWares = listViewWares;
    this.searchview = searchview;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWares2Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWares2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is deferred to the next step, so the parent only supplies layout parameters. A
    // true attachToParent with a null parent fails in addView.
    View root = inflater.inflate(R.layout.activity_wares2, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWares2Binding bind(@NonNull View rootView) {
    // Holds the id currently being looked up, so the message after a break can name it.
    int id;
    missingId: {
      id = R.id.fab;
      // The result is assigned through a generic cast. A view with this id but of a different type
      // therefore fails with ClassCastException rather than returning null.
      FloatingActionButton fab = ViewBindings.findChildViewById(rootView, id);
      if (fab == null) {
        break missingId;
      }

      id = R.id.linearLayout_categories;
      LinearLayout linearLayoutCategories = ViewBindings.findChildViewById(rootView, id);
      if (linearLayoutCategories == null) {
        break missingId;
      }

      id = R.id.listView_tree;
      ListView listViewTree = ViewBindings.findChildViewById(rootView, id);
      if (listViewTree == null) {
        break missingId;
      }

      id = R.id.listView_wares;
      // Typed as DynamicListView, so the layout must use that class for listView_wares, not a
      // plain ListView.
      DynamicListView listViewWares = ViewBindings.findChildViewById(rootView, id);
      if (listViewWares == null) {
        break missingId;
      }

      id = R.id.searchview;
      SearchView searchview = ViewBindings.findChildViewById(rootView, id);
      if (searchview == null) {
        break missingId;
      }

      // Reaching the end of the block means all six views were found.
      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The root itself must be a LinearLayout or the cast throws ClassCastException.
      return new ActivityWares2Binding((LinearLayout) rootView, fab, linearLayoutCategories,
          listViewTree, listViewWares, searchview, toolbar);
    }
    // The id still holds the failed lookup. For example, a missing searchview yields the resource
    // name of R.id.searchview.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
