/*
 * Collects the views of the activity_barcode_scanner layout into one object with final typed
 * fields, rooted at a FrameLayout. inflate builds the tree from the layout and passes the root to
 * bind. bind looks up eight ids in the order written, stops at the first one with no view, and
 * throws NullPointerException with that id's resource name. Only when all eight are found is the
 * root cast and the constructor called, so a binding never holds a null view. One view is typed as
 * the app's SquareFrameLayout, so the layout must use that class under its id.
 */
package cz.calnora.eet.babisjevul.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.calnora.eet.babisjevul.R;
import cz.calnora.eet.babisjevul.SquareFrameLayout;

public final class ActivityBarcodeScannerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button buttonOk;

  @NonNull
  public final FrameLayout frameLayoutBox;

  /**
   * Typed as SquareFrameLayout rather than a plain FrameLayout, so the layout must declare that
   * class under frameLayout_camera for bind to succeed.
   */
  @NonNull
  public final SquareFrameLayout frameLayoutCamera;

  @NonNull
  public final FrameLayout frameLayoutRedLine;

  @NonNull
  public final SurfaceView surfaceView;

  @NonNull
  public final TextView textViewInfoQr;

  @NonNull
  public final ToggleButton toggleButtonAutofinish;

  @NonNull
  public final ToggleButton toggleButtonLight;

  /**
   * Private; reached only from bind after every lookup has returned a non-null view.
   */
  private ActivityBarcodeScannerBinding(@NonNull FrameLayout rootView, @NonNull Button buttonOk,
      @NonNull FrameLayout frameLayoutBox, @NonNull SquareFrameLayout frameLayoutCamera,
      @NonNull FrameLayout frameLayoutRedLine, @NonNull SurfaceView surfaceView,
      @NonNull TextView textViewInfoQr, @NonNull ToggleButton toggleButtonAutofinish,
      @NonNull ToggleButton toggleButtonLight) {
    this.rootView = rootView;
    this.buttonOk = buttonOk;
    this.frameLayoutBox = frameLayoutBox;
    this.frameLayoutCamera = frameLayoutCamera;
    this.frameLayoutRedLine = frameLayoutRedLine;
    this.surfaceView = surfaceView;
    this.textViewInfoQr = textViewInfoQr;
    this.toggleButtonAutofinish = toggleButtonAutofinish;
    this.toggleButtonLight = toggleButtonLight;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBarcodeScannerBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with a null parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBarcodeScannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The attach flag is false here because inflating with true would return the parent instead of
    // the layout root. Attaching is done separately so bind always gets the root.
    View root = inflater.inflate(R.layout.activity_barcode_scanner, parent, false);
    // Requires a non-null parent when true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBarcodeScannerBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id for the error message.
    int id;
    missingId: {
      id = R.id.button_ok;
      Button buttonOk = ViewBindings.findChildViewById(rootView, id);
      if (buttonOk == null) {
        break missingId;
      }

      id = R.id.frameLayout_box;
      FrameLayout frameLayoutBox = ViewBindings.findChildViewById(rootView, id);
      if (frameLayoutBox == null) {
        break missingId;
      }

      id = R.id.frameLayout_camera;
      // The result is cast to SquareFrameLayout on assignment, so a view of another class under
      // this id throws ClassCastException here instead of counting as missing.
      SquareFrameLayout frameLayoutCamera = ViewBindings.findChildViewById(rootView, id);
      if (frameLayoutCamera == null) {
        break missingId;
      }

      id = R.id.frameLayout_redLine;
      FrameLayout frameLayoutRedLine = ViewBindings.findChildViewById(rootView, id);
      if (frameLayoutRedLine == null) {
        break missingId;
      }

      id = R.id.surfaceView;
      SurfaceView surfaceView = ViewBindings.findChildViewById(rootView, id);
      if (surfaceView == null) {
        break missingId;
      }

      id = R.id.textView_infoQr;
      TextView textViewInfoQr = ViewBindings.findChildViewById(rootView, id);
      if (textViewInfoQr == null) {
        break missingId;
      }

      id = R.id.toggleButton_autofinish;
      ToggleButton toggleButtonAutofinish = ViewBindings.findChildViewById(rootView, id);
      if (toggleButtonAutofinish == null) {
        break missingId;
      }

      id = R.id.toggleButton_light;
      ToggleButton toggleButtonLight = ViewBindings.findChildViewById(rootView, id);
      if (toggleButtonLight == null) {
        break missingId;
      }

      // Reached only if all eight lookups succeeded; the cast requires the layout's top element to
      // be a FrameLayout.
      return new ActivityBarcodeScannerBinding((FrameLayout) rootView, buttonOk, frameLayoutBox,
          frameLayoutCamera, frameLayoutRedLine, surfaceView, textViewInfoQr,
          toggleButtonAutofinish, toggleButtonLight);
    }
    // Example: if toggleButton_autofinish is the only absent view, the first six lookups pass and
    // id is R.id.toggleButton_autofinish at the break. The exception names that resource, and
    // toggleButton_light is never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
