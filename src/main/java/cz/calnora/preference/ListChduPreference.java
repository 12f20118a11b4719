/*
 * Selects the CHDU storage device, persists its type string under this preference's key and
 * configures the Chdu singleton to match. On attach it gives the singleton a USB listener that
 * refreshes the summary. When EkasaUtils reports a changed serial number, the listener also clears
 * the stored identity, auth and receipt counter and recreates the activity; the listener is
 * removed when that activity is destroyed. The dialog maps list positions to type strings and
 * clears identity data on a change, then restarts the singleton for the chosen type. createSummary
 * maps the stored string back to a display name, in blue when the device is usable.
 */
package cz.calnora.preference;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.R;

import cz.calnora.eet.babisjevul.ActivityMain;
import cz.calnora.eet.babisjevul.EkasaUtils;

import java.util.ArrayList;
import java.util.List;

import sk.meldelor.ekasa.chdu.Chdu;
import sk.meldelor.ekasa.chdu.UsbHost;

public class ListChduPreference extends Preference {

    private CharSequence summary;

    /**
     * Summary colors: RED when no device is chosen or it is not ready, BLUE when it is usable.
     */
    private static final int RED = 0xfff44336;
    private static final int BLUE = 0xff03a9f4;

    // Listener most recently handed to the Chdu singleton by this preference.
    private static UsbHost.UsbListener currentListener;


    public ListChduPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    protected void onClick() {
        super.onClick();

        showDialog();
    }

    @Override
    protected void onAttachedToActivity() {
        super.onAttachedToActivity();
        try {

            Chdu chdu = Chdu.getInstance();
            final UsbHost.UsbListener listener = new UsbHost.UsbListener() {
                @Override
                public void onUsbEvent(String event) {
                    // nahodim nove summary; pri zmene serioveho cisla CHDU smazu identitu a cislo dokladu
                    summary = createSummary();
                    setSummary(summary);
                    // On a serial change, identity and auth are cleared, the receipt number is
                    // reset to "0" and the activity is recreated.
                    if (EkasaUtils.isChduSerialNumberChanged(getContext())) {
                        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("xmlIdentity", "").apply();
                        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("xmlAuth", "").apply();
                        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("nextReceiptNumber", "0").apply();
                        ((Activity) getContext()).recreate();
                    }
                }
            };
            chdu.setListener(listener);
            // The listener is kept statically so that the destroy callback can tell whether a
            // newer preference instance has since replaced it.
            currentListener = listener;
            releaseListenerOnDestroy(listener);


            // USB zarizeni se nastavi jen pokud jeste neni inicializovane
            String chduValue = getPersistedString("");
            // USB setup at attach happens only for the value stored by the first dialog entry, and
            // only while the singleton is not yet initialized, so reattaching does not repeat it.
            if (chduValue.equals("10c4:ea60")){
                if(!chdu.isInitialized()) {
                    chdu.setupUsbDevice(chduValue);
                }
            }


            // The summary is built after setup, so its color reflects whether the singleton is
            // initialized.
            summary = createSummary();
        } catch (Exception e) {
            // ignore
            System.out.println(e.getMessage());
        }

    }

    /**
     * Registers an application-wide lifecycle callback that clears the singleton's listener when
     * this preference's activity is destroyed.
     */
    private void releaseListenerOnDestroy(final UsbHost.UsbListener listener) {
        final Activity activity = (Activity) getContext();
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle b) {}
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityResumed(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}

            @Override
            public void onActivityDestroyed(Activity a) {
                // Callbacks fire for every activity in the application; only this preference's own
                // activity counts.
                if (a != activity) {
                    return;
                }
                // The callback unregisters itself, so it acts at most once.
                activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                // If a later attach, such as one in a recreated activity, has already installed a
                // newer listener, the singleton is left alone; only a listener that is still
                // current gets cleared.
                if (currentListener == listener) {
                    currentListener = null;
                    Chdu.getInstance().setListener(null);
                }
            }
        });
    }

    @Override
    protected void onBindView(View view) {
        setSummary(summary);
        super.onBindView(view);
    }

    private void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        if ("P2000".equals(Build.MODEL)) {
            builder.getContext().setTheme(R.style.Theme_AppCompat_Light_Dialog_Alert);
        }

        List<String> list = new ArrayList<>();

        //fiscal
        list.add("Ebox USB");
        list.add("Ebox Serial");

        // physical storage
        list.add("WORM Swissbit");


        // Item positions drive both switches below: 0 is Ebox USB, 1 is Ebox Serial and 2 is WORM
        // Swissbit.
        final String[] items = list.toArray(new String[list.size()]);
        builder.setTitle(getContext().getString(cz.calnora.eet.babisjevul.R.string.Select_CHDU_device));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String chduType = null;

                switch (which){
                    case 0: chduType = "10c4:ea60"; break;
                    case 1: chduType = "EboxSerial"; break;
                    case 2: chduType = "Swissbit"; break;
                    case 3: chduType = "Internal";break;
                }

                // Only a changed selection is persisted, and it clears xmlIdentity and xmlAuth
                // (but not nextReceiptNumber) and recreates the activity; picking the same entry
                // again keeps the stored data.
                if (!getPersistedString("").equals(chduType)) {
                    persistString(chduType);
                    PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("xmlIdentity", "").apply();
                    PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("xmlAuth", "").apply();
                    ((Activity) getContext()).recreate();
                }

                // reset chdu
                Chdu chdu = Chdu.getInstance();
                // The singleton is stopped on every selection, changed or not, before it is
                // reconfigured below.
                chdu.stop();

                // Drive Fiscal with USB/Serial connect
                switch (which) {
                    case 0:
                        chdu.setChduType(Chdu.TYPE_EBOX, getContext());
                        // For USB the type is set and USB is started, then the device is set up
                        // with the same string that was persisted.
                        chdu.startUsb(getContext(), null);
                        chdu.setupUsbDevice(chduType);
                        break;
                    case 1:
                        chdu.setChduType(Chdu.TYPE_EBOX, getContext());
                        // The serial device is set up by ActivityMain's helper.
                        ActivityMain.checkOrInitSerialChdu(chdu);
                        break;
                    case 2:
                        chdu.setChduType(Chdu.TYPE_SWISSBIT, getContext());
                        // For Swissbit only the type is set here; nothing is started.
                        break;
                    case 3:
                        chdu.setChduType(Chdu.TYPE_INTERNAL, getContext());
                        break;
                }

                // nove summary
                summary = createSummary();
                setSummary(summary);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private CharSequence createSummary() {

        // prvni radek
        String persistedSettings = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(getKey(), "");
        String selectedDeviceString = null;
        int color = RED;
        if (persistedSettings.isEmpty()) {
            // An empty stored value shows a prompt instead of a name, in red.
            selectedDeviceString = getContext().getString(cz.calnora.eet.babisjevul.R.string.Select_CHDU_device_);

        } else {

            // A stored string that matches no case leaves selectedDeviceString null.
            switch (persistedSettings){
                case "10c4:ea60": selectedDeviceString = "Ebox USB"; break;
                case "EboxSerial": selectedDeviceString = "Ebox Serial"; break;
                case "Swissbit": selectedDeviceString = "WORM Swissbit"; break;
                case "Internal": selectedDeviceString = "Internal Storage"; break;
            }

            // Ebox Serial always shows blue; other types show blue only once the singleton reports
            // it is initialized, e.g. "Swissbit" before initialization stays red.
            if (persistedSettings.equals("EboxSerial") || Chdu.getInstance().isInitialized()){
                color = BLUE;
            }

        }

        SpannableStringBuilder span = new SpannableStringBuilder();
        span.append(PreferenceHelper.createFormattedText(getContext(), selectedDeviceString,color));

        return span;
    }

}
