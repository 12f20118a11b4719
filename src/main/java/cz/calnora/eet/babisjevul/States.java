package cz.calnora.eet.babisjevul;

import android.content.Context;

import java.util.List;

/**
 * Save and handle various states trough the app.
 *
 * Used to store state in response in various events
 * Also used to store states to be presented otherwise.
 *
 */
public class States {

    private final static String FNAME_STATES = "statesMain.xml";


    // ------------------------------------------------------------------------------------------------------------------
    // Gets
    // ------------------------------------------------------------------------------------------------------------------


    public static String getString(Context context, String key){
        // Missing keys give null, false or 0 in the one-argument getters.
        return context.getSharedPreferences(FNAME_STATES, Context.MODE_PRIVATE).getString(key, null);
    }


    public static String getString(Context context, String key, String defaultValue){
        return context.getSharedPreferences(FNAME_STATES, Context.MODE_PRIVATE).getString(key, defaultValue);
    }


    public static boolean getBoolean(Context context, String key){
        return context.getSharedPreferences(FNAME_STATES, Context.MODE_PRIVATE).getBoolean(key, false);
    }


    public static boolean getBoolean(Context context, String key, boolean defaultValue){
        return context.getSharedPreferences(FNAME_STATES, Context.MODE_PRIVATE).getBoolean(key, defaultValue);
    }


    public static int getInt(Context context, String key){
        return context.getSharedPreferences(FNAME_STATES, Context.MODE_PRIVATE).getInt(key, 0);
    }


    public static int getInt(Context context, String key, int defaultValue){
        return context.getSharedPreferences(FNAME_STATES, Context.MODE_PRIVATE).getInt(key, defaultValue);
    }

    // ------------------------------------------------------------------------------------------------------------------
    // Puts
    // ------------------------------------------------------------------------------------------------------------------


    /**
     * Put String
     *
     * @param context
     * @param key
     * @param value
     */
    public static void putString(Context context, String key, String value){
        context.getSharedPreferences(FNAME_STATES, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }


    /**
     * Put int
     *
     * @param context
     * @param key
     * @param value
     */
    public static void putInt(Context context, String key, int value){
        context.getSharedPreferences(FNAME_STATES, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }


    /**
     * Put boolean
     *
     * @param context
     * @param key
     * @param value
     */
    public static void putBoolean(Context context, String key, boolean value){
        context.getSharedPreferences(FNAME_STATES, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }



    /**
     * Save list of items ...
     *
     * @param context
     * @param key
     * @param itemsList
     */
    public static void putItems(Context context, String key, List<Item> itemsList){
        String items = DataHelper.getItemsAsJsonString(itemsList);
        context.getSharedPreferences(FNAME_STATES, Context.MODE_PRIVATE).edit().putString(key, items).apply();
    }
}
