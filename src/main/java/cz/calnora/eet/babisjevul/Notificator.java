/*
 * Keeps one persistent status notification whose small icon shows the app's current state, shared
 * through a lazily created singleton. notify redraws only when the state actually changes. cancel
 * removes the notification and blocks further updates until start clears both the block and the
 * remembered state. Each update reuses one notification id on a silent, low-importance channel, so
 * it replaces the previous notification in place.
 */
package cz.calnora.eet.babisjevul;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Build;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import androidx.core.app.NotificationCompat;

public class Notificator {

    /**
     * State codes passed to notify, each of which selects an icon.
     */
    static final int STATE_OFF = 0;
    static final int STATE_BT_OFF = 1;
    static final int STATE_DISCONNECTED = 2;
    static final int STATE_CONNECTING = 3;
    static final int STATE_CONNECTED = 4;
    static final int STATE_APP = 5;

    private static final int NOTIFICATIONS_ID = 1;
    /**
     * Created on the first getInstance call and shared by all later ones.
     */
    private static Notificator instance;
    /**
     * Set by cancel; while true, notify draws nothing.
     */
    private boolean isCanceled = false;
    /**
     * -1 matches no state code, so the first notify after start always draws.
     */
    private int state = -1;

    public static Notificator getInstance() {
        if (instance == null) {
            instance = new Notificator();
        }
        return instance;
    }

    public void start() {
        isCanceled = false;
        state = -1;
    }

    public void notify(Context context, int state) {
        // Repeats are skipped: two notify(ctx, STATE_CONNECTED) calls in a row draw once.
        if (isCanceled || state == this.state) {
            return;
        }
        this.state = state;
        int resource = R.mipmap.printer_empty;
        switch (state) {
            case STATE_APP:
                resource = R.mipmap.ic_receipt_white_24dp;
                break;
            case STATE_CONNECTED:
                resource = R.mipmap.ic_print_white_24dp;
                break;
            case STATE_CONNECTING:
                resource = R.mipmap.printer_empty;
                break;
            case STATE_DISCONNECTED:
                resource = R.mipmap.printer_error;
                break;
            case STATE_BT_OFF:
                resource = R.mipmap.printer_no_bt;
                break;
            case STATE_OFF:
                resource = R.mipmap.printer_empty;
                break;
            default:
                // Any unknown state code gives icon 0.
                resource = 0;
                break;
        }
        _notify(context, resource);
    }

    private void _notify(Context context, int id) {
        // Tapping the notification brings up ActivityMain the way the launcher would.
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions, and
        // FLAG_UPDATE_CURRENT refreshes the single request-code-0 intent.
        Intent notificationIntent = new Intent(context, ActivityMain.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final String title = context.getResources().getString(R.string.app_name_ekasa);
        // Channels exist from API 26. Creating one with an existing id updates it instead of
        // duplicating it, so doing this on every call is harmless.
        if (Build.VERSION.SDK_INT >= 26) {
            String channelId = "EET_Pokladna_Channel";
            String channelName = "Upozornění na stav aplikace";
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(title);
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);
        }
        // The channel id must match the one created above. Zero vibration and no defaults keep
        // older Android versions silent too.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "EET_Pokladna_Channel")
                .setContentIntent(contentIntent)
                .setSmallIcon(id)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher_ekasa))
                .setAutoCancel(false)
                .setContentTitle(title)
                .setContentText(context.getString(R.string.Application_is_ready_))
                .setVibrate(new long[]{0})
                .setDefaults(0);
        // Always the same id, so the new notification replaces the previous one.
        notificationManager.notify(NOTIFICATIONS_ID, builder.build());
    }

    @SuppressWarnings("unused")
    private CharSequence getColoredTitle(String t) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        SpannableString s1 = new SpannableString(t);
        s1.setSpan(new ForegroundColorSpan(0xFFF44336), 0, 1, 0);
        s1.setSpan(new ForegroundColorSpan(0xFF000000), 1, 3, 0);
        s1.setSpan(new StyleSpan(Typeface.BOLD), 0, 3, 0);
        sb.append(s1);
        return sb;
    }

    public void cancel(Context ctx) {
        // Blocks later notify calls until start is called again.
        isCanceled = true;
        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATIONS_ID);
    }
}
