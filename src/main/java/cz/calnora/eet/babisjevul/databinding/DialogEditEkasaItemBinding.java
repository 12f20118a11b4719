/*
 * Binds the dialog_edit_ekasa_item layout to a single object with one public field per view; its
 * ScrollView root contains two LinearLayout groups and eleven radio buttons. Either inflate method
 * inflates the layout and passes its root to bind, and bind can also be called on a view inflated
 * elsewhere. It looks up the thirteen children in a fixed order and returns a binding only when
 * every one is found. Otherwise it throws a NullPointerException with the resource name of the
 * first missing ID.
 */
package cz.calnora.eet.babisjevul.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.calnora.eet.babisjevul.R;

public final class DialogEditEkasaItemBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout linearLayoutItemType;

  @NonNull
  public final LinearLayout linearLayoutSpecialRegulation;

  /**
   * Each of the eleven radio buttons is bound as its own field, so code working with them reads
   * each field separately.
   */
  @NonNull
  public final RadioButton radioButtonCK;

  @NonNull
  public final RadioButton radioButtonK;

  @NonNull
  public final RadioButton radioButtonOD;

  @NonNull
  public final RadioButton radioButtonOZ;

  @NonNull
  public final RadioButton radioButtonPDP;

  @NonNull
  public final RadioButton radioButtonPT;

  @NonNull
  public final RadioButton radioButtonUD;

  @NonNull
  public final RadioButton radioButtonVO;

  @NonNull
  public final RadioButton radioButtonVP;

  @NonNull
  public final RadioButton radioButtonZ;

  @NonNull
  public final RadioButton radioButtonZPS;

  /**
   * Private; the only caller is bind, after all thirteen lookups returned non-null views.
   */
  private DialogEditEkasaItemBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout linearLayoutItemType,
      @NonNull LinearLayout linearLayoutSpecialRegulation, @NonNull RadioButton radioButtonCK,
      @NonNull RadioButton radioButtonK, @NonNull RadioButton radioButtonOD,
      @NonNull RadioButton radioButtonOZ, @NonNull RadioButton radioButtonPDP,
      @NonNull RadioButton radioButtonPT, @NonNull RadioButton radioButtonUD,
      @NonNull RadioButton radioButtonVO, @NonNull RadioButton radioButtonVP,
      @NonNull RadioButton radioButtonZ, @NonNull RadioButton radioButtonZPS) {
    this.rootView = rootView;
    this.linearLayoutItemType = linearLayoutItemType;
    this.linearLayoutSpecialRegulation = linearLayoutSpecialRegulation;
    this.radioButtonCK = radioButtonCK;
    this.radioButtonK = radioButtonK;
    this.radioButtonOD = radioButtonOD;
    this.radioButtonOZ = radioButtonOZ;
    this.radioButtonPDP = radioButtonPDP;
    this.radioButtonPT = radioButtonPT;
    this.radioButtonUD = radioButtonUD;
    this.radioButtonVO = radioButtonVO;
    this.radioButtonVP = radioButtonVP;
    this.radioButtonZ = radioButtonZ;
    this.radioButtonZPS = radioButtonZPS;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogEditEkasaItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogEditEkasaItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so that root is the ScrollView itself. When attachToParent is
    // true the view is added to parent by hand, so parent must then be non-null.
    View root = inflater.inflate(R.layout.dialog_edit_ekasa_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogEditEkasaItemBinding bind(@NonNull View rootView) {
    int id;
    // Checks run in field order, the two layouts first and then the radio buttons from CK to ZPS.
    // The first null sets id and exits the block, so if only radioButton_VO and radioButton_Z were
    // absent, the exception would name radioButton_VO.
    missingId: {
      LinearLayout linearLayoutItemType = ViewBindings.findChildViewById(rootView, R.id.linearLayout_itemType);
      if (linearLayoutItemType == null) {
        id = R.id.linearLayout_itemType;
        break missingId;
      }

      LinearLayout linearLayoutSpecialRegulation = ViewBindings.findChildViewById(rootView, R.id.linearLayout_specialRegulation);
      if (linearLayoutSpecialRegulation == null) {
        id = R.id.linearLayout_specialRegulation;
        break missingId;
      }

      RadioButton radioButtonCK = ViewBindings.findChildViewById(rootView, R.id.radioButton_CK);
      if (radioButtonCK == null) {
        id = R.id.radioButton_CK;
        break missingId;
      }

      RadioButton radioButtonK = ViewBindings.findChildViewById(rootView, R.id.radioButton_K);
      if (radioButtonK == null) {
        id = R.id.radioButton_K;
        break missingId;
      }

      RadioButton radioButtonOD = ViewBindings.findChildViewById(rootView, R.id.radioButton_OD);
      if (radioButtonOD == null) {
        id = R.id.radioButton_OD;
        break missingId;
      }

      RadioButton radioButtonOZ = ViewBindings.findChildViewById(rootView, R.id.radioButton_OZ);
      if (radioButtonOZ == null) {
        id = R.id.radioButton_OZ;
        break missingId;
      }

      RadioButton radioButtonPDP = ViewBindings.findChildViewById(rootView, R.id.radioButton_PDP);
      if (radioButtonPDP == null) {
        id = R.id.radioButton_PDP;
        break missingId;
      }

      RadioButton radioButtonPT = ViewBindings.findChildViewById(rootView, R.id.radioButton_PT);
      if (radioButtonPT == null) {
        id = R.id.radioButton_PT;
        break missingId;
      }

      RadioButton radioButtonUD = ViewBindings.findChildViewById(rootView, R.id.radioButton_UD);
      if (radioButtonUD == null) {
        id = R.id.radioButton_UD;
        break missingId;
      }

      RadioButton radioButtonVO = ViewBindings.findChildViewById(rootView, R.id.radioButton_VO);
      if (radioButtonVO == null) {
        id = R.id.radioButton_VO;
        break missingId;
      }

      RadioButton radioButtonVP = ViewBindings.findChildViewById(rootView, R.id.radioButton_VP);
      if (radioButtonVP == null) {
        id = R.id.radioButton_VP;
        break missingId;
      }

      RadioButton radioButtonZ = ViewBindings.findChildViewById(rootView, R.id.radioButton_Z);
      if (radioButtonZ == null) {
        id = R.id.radioButton_Z;
        break missingId;
      }

      // Last check; passing it means every required view exists.
      RadioButton radioButtonZPS = ViewBindings.findChildViewById(rootView, R.id.radioButton_ZPS);
      if (radioButtonZPS == null) {
        id = R.id.radioButton_ZPS;
        break missingId;
      }

      // The root is cast to ScrollView, so a root of any other type fails here with
      // ClassCastException even when all children were found.
      return new DialogEditEkasaItemBinding((ScrollView) rootView, linearLayoutItemType,
          linearLayoutSpecialRegulation, radioButtonCK, radioButtonK, radioButtonOD, radioButtonOZ,
          radioButtonPDP, radioButtonPT, radioButtonUD, radioButtonVO, radioButtonVP, radioButtonZ,
          radioButtonZPS);
    }
    // Runs only after a break; converting id to its resource name lets the message point to the
    // missing view in the layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
