/*
 * Offers a fixed palette of fifteen color buttons and returns the tapped color as a hex string to
 * ActivityEditTables. While the dialog is built, setColor registers each button's click handler,
 * records its opaque color under the button id, and tints the button, darker while pressed.
 * onClick looks the color up by view id, reports it and closes the dialog.
 */
package cz.calnora.eet.babisjevul;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;

import java.util.HashMap;
import java.util.Map;

public class DialogFragmentColors extends DialogFragment implements View.OnClickListener {

    /**
     * Maps each button's view id to its ARGB color with full alpha; setColor fills it and onClick
     * reads it.
     */
    Map<Integer, Integer> mapColors = new HashMap<>();

    public static DialogFragmentColors newInstance() {
        return new DialogFragmentColors();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.layout_colors, null);
        // The palette values are RGB only; setColor adds the alpha byte.
        setColor(view, R.id.button_color0, 0x2062AF);
        setColor(view, R.id.button_color1, 0x58AEB7);
        setColor(view, R.id.button_color2, 0xF4B528);
        setColor(view, R.id.button_color3, 0xDD3E48);
        setColor(view, R.id.button_color4, 0xBF89AE);
        setColor(view, R.id.button_color5, 0x5C88BE);
        setColor(view, R.id.button_color6, 0x59BC10);
        setColor(view, R.id.button_color7, 0xE87034);
        setColor(view, R.id.button_color8, 0xF84C44);
        setColor(view, R.id.button_color9, 0x8C47FB);
        setColor(view, R.id.button_color10, 0x51C1EE);
        setColor(view, R.id.button_color11, 0x8CC453);
        setColor(view, R.id.button_color12, 0xC2987D);
        setColor(view, R.id.button_color13, 0xCE7777);
        setColor(view, R.id.button_color14, 0x9086BA);

        return new AlertDialog.Builder(getActivity())
                .setView(view)
                .create();
    }

    @Override
    public void onClick(View v) {
        // Every registered button has an entry, because setColor puts the id into the map in the
        // same call that sets the listener.
        Integer colorInt = mapColors.get(v.getId());
        // %X prints the whole ARGB int as uppercase hex with alpha first, so 0x2062AF is sent as
        // "#FF2062AF".
        String colorString = String.format("#%X", colorInt);
        ((ActivityEditTables) getActivity()).onColor(colorString);
        dismiss();
    }

    private void setColor(View view, int id, int color) {
        Button button = view.findViewById(id);
        button.setOnClickListener(this);

        // ORing in 0xFF000000 makes the color fully opaque; a plain RGB int has alpha zero and
        // would tint transparently.
        int backgroundcolor = 0xFF000000 | color;
        mapColors.put(id, backgroundcolor);

        Drawable buttonDrawable = button.getBackground();

        // A ColorStateList uses the first matching state set. The not-pressed entry catches the
        // normal state, and the empty set matches everything else, which here is only the pressed
        // state.
        DrawableCompat.setTintList(buttonDrawable, new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_pressed},  // not pressed
                        new int[]{}
                },
                new int[]{
                        backgroundcolor,  // default
                        changeBrightness(backgroundcolor), // pressed
                }
        ));
    }

    private int changeBrightness(int colorToLighten) {
        float[] hsv = new float[3];
        Color.colorToHSV(colorToLighten, hsv);
        // Scales the HSV value by 0.8, a 20% darkening. For 0xFF2062AF the value drops from
        // 175/255 (about 0.69) to about 0.55. HSVToColor without an alpha argument returns an
        // opaque color.
        hsv[2] *= 0.8; // value component
        return Color.HSVToColor(hsv);
    }

}
