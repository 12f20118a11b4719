/*
 * Singleton that forwards AT command strings to a remote service bound through an AIDL interface.
 * When no service is bound, sendAtCommand queues a retry of itself, starts a single bind and
 * returns false. onServiceConnected stores the interface and runs the queued retries, which then
 * reach the service. unbind releases the binding and resets the state.
 */
package sk.meldelor.qrpay_lib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import cz.calnora.eet.babisjevul.hemi.IHemiEkasaService;

import java.util.ArrayList;
import java.util.List;

public class HemiEkasa {

    private static HemiEkasa instance;
    private IHemiEkasaService mService;
    /**
     * Deferred sendAtCommand calls that wait for the connection.
     */
    private final List<Runnable> hemiQueue = new ArrayList<Runnable>();
    /**
     * Stops a second bindService call while one is still pending.
     */
    private boolean bindingInProgress = false;

    private HemiEkasa() {}

    public static synchronized HemiEkasa getInstance() {
        if (instance == null) {
            instance = new HemiEkasa();
        }
        return instance;
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IHemiEkasaService.Stub.asInterface(service);
            // Runs a snapshot of the queue and then clears it, so the loop never iterates the list
            // it might change.
            List<Runnable> copy = new ArrayList<>(hemiQueue);
            for (Runnable r : copy) r.run();
            hemiQueue.clear();
            bindingInProgress = false;
        }

        public void onServiceDisconnected(ComponentName name) {
            // Only drops the interface; the next send queues itself and binds again.
            mService = null;
        }
    };

    public boolean sendAtCommand(final Context applicationContext, final String cmd) {
        if (mService == null) {
            synchronized (this) {
                // The retry captures the context and the command. The false return means "not sent
                // yet", even though the command goes out once the service connects.
                hemiQueue.add(() -> sendAtCommand(applicationContext, cmd));
                if (!bindingInProgress) {
                    Intent intent = new Intent("sk.meldelor.ekasa.HEMI_SERVICE");
                    intent.setPackage("sk.meldelor.ekasa.elio");
                    // Binds with the application context, so the binding does not depend on the
                    // caller's activity lifetime.
                    applicationContext.getApplicationContext()
                            .bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
                    bindingInProgress = true;
                }
            }
            return false;
        }

        try {
            mService.sendAtCommand(cmd);
            return true;
        } catch (RemoteException e) {
            e.printStackTrace();
            // Dropping the interface after a RemoteException makes the next call queue itself and
            // rebind.
            mService = null;
            return false;
        }
    }

    public void unbind(final Context context) {
        // Unbinds only when the service is bound or a bind is pending.
        if (mService != null || bindingInProgress) {
            context.getApplicationContext().unbindService(mServiceConnection);
            mService = null;
            bindingInProgress = false;
        }
    }
}
