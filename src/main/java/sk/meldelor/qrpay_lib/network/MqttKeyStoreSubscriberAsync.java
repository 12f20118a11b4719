/*
 * Connects to an MQTT broker over TLS with a client certificate, subscribes to one topic and
 * reports connection, messages, errors, timeout and disconnection to a single listener.
 * connectAndSubscribe creates the Paho async client and connects, and only after the subscribe
 * succeeds does it arm an optional timeout on the main-thread Handler; an arriving message or a
 * lost connection cancels that timeout. disconnect sets the closed flag, which the connect and
 * subscribe callbacks check so that a connection completing after closing is torn down. The same
 * flag makes later connectAndSubscribe calls return at once. Listener calls go through wrappers
 * that log and swallow anything the listener throws.
 */
package sk.meldelor.qrpay_lib.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.UUID;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttAsyncClient;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Asynchronous MQTT subscriber that pairs TLS client certificates with optional timeout handling.
 */
public class MqttKeyStoreSubscriberAsync {

    private static final String TAG = "MqttKSSubscriberAsync";
    private final KeyStore clientKeyStore;
    private final char[] keyPassword;

    private final String brokerUri;
    private final Context context;
    private final boolean autoDisconnectOnMessage; // cleans up after first message
    private final boolean cleanSession;

    private final long timeoutSeconds;        // 0 = no timeout
    /**
     * Timeout work and auto-disconnect are posted to the main thread, so onTimeout runs there
     * while Paho callbacks run on the client's own threads.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Held as one Runnable instance so that removeCallbacks cancels exactly the task that
     * postDelayed scheduled.
     */
    private final Runnable timeoutTask = this::onTimeout;

    /**
     * Volatile because it is set by whichever thread calls disconnect and read inside Paho
     * callbacks; once true, it is never reset.
     */
    private volatile boolean closed = false;

    private MqttAsyncClient client;
    private MessageListener listenerRef;

    public MqttKeyStoreSubscriberAsync(Context context, String brokerUri,
                                       KeyStore clientKeyStore,
                                       char[] keyPassword,
                                       long timeoutSeconds,
                                       boolean autoDisconnectOnMessage) {
        this.context = context != null ? context.getApplicationContext() : null;
        this.brokerUri = brokerUri;
        this.clientKeyStore = clientKeyStore;
        // A null password becomes an empty array before it reaches createSslPair.
        this.keyPassword = (keyPassword == null) ? new char[0] : keyPassword;
        this.cleanSession = true;
        this.timeoutSeconds = timeoutSeconds;
        this.autoDisconnectOnMessage = autoDisconnectOnMessage;
    }

    /** Listener for events. */
    public interface MessageListener {
        void onMessage(String topic, String payload, int qos);
        void onError(Exception error);
        void onTimeout(long afterSeconds);
        void onConnected();
        void onDisconnected();
    }

    /**
     * Errors during setup, connect or subscribe all reach listener.onError instead of being
     * thrown. Each call uses a new random client id.
     */
    public void connectAndSubscribe(final String topic, final int qos, final MessageListener listener) {
        if (closed) return;
        this.listenerRef = listener;

        try {
            TLSUtils.SslPair sslPair = TLSUtils.createSslPair(clientKeyStore, keyPassword, null);

            String clientId = UUID.randomUUID().toString();
            client = new MqttAsyncClient(brokerUri, clientId, null);
            client.setCallback(new MqttCallback() {
                @Override public void connectionLost(Throwable cause) {
                    Log.w(TAG, "connectionLost", cause);
                    cancelTimeout();
                    safeCallDisconnected();
                }

                // The timeout is cancelled first, so it cannot fire while or after the message is
                // handled.
                @Override public void messageArrived(String topic, MqttMessage message) {
                    cancelTimeout();
                    try {
                        String payload = new String(message.getPayload(), StandardCharsets.UTF_8);
                        Log.i(TAG, "Received message qos=" + message.getQos() + " topic=" + topic);
                        safeCallMessage(topic, payload, message.getQos());
                        if (autoDisconnectOnMessage) {
                            // Disconnect is posted to the main thread rather than run on the Paho
                            // callback thread.
                            handler.post(() -> {
                                try { disconnect(); } catch (Exception e) { Log.w(TAG, "Auto-disconnect failed", e); }
                            });
                        }
                    } catch (Exception e) {
                        safeCallError(e);
                    }
                }

                @Override public void deliveryComplete(IMqttDeliveryToken token) {
                    // not used for subscriber
                }
            });

            MqttConnectOptions opts = new MqttConnectOptions();
            opts.setSocketFactory(sslPair.socketFactory);
            // There is no automatic reconnect, so after connectionLost the instance stays down
            // once it has reported onDisconnected. Keep-alive is 60 seconds, and the connect
            // attempt waits up to 30 seconds.
            opts.setCleanSession(true);
            opts.setAutomaticReconnect(false);
            opts.setKeepAliveInterval(60);
            opts.setConnectionTimeout(30);

            client.connect(opts, null, new IMqttActionListener() {
                @Override public void onSuccess(IMqttToken asyncActionToken) {
                    if (closed) {
                        Log.i(TAG, "Connected but already closed; disconnecting client");
                        // The client is taken from the token because disconnect may already have
                        // cleared the client field.
                        IMqttAsyncClient lateClient = asyncActionToken.getClient();
                        try { if (lateClient != null && lateClient.isConnected()) lateClient.disconnect(); } catch (MqttException e) {
                            Log.w(TAG, "Disconnect during onSuccess failed", e);
                        }
                        return;
                    }
                    Log.i(TAG, "Connected, now subscribing to " + topic);
                    safeCallConnected();
                    try {
                        client.subscribe(topic, qos, null, new IMqttActionListener() {
                            @Override public void onSuccess(IMqttToken token) {
                                Log.i(TAG, "Subscribe OK");
                                // disconnect may run between connect and subscribe completing, so
                                // the flag is checked again before any timeout is armed.
                                if (closed) {
                                    Log.i(TAG, "Closed after subscribe; disconnecting");
                                    try { if (client != null && client.isConnected()) client.disconnect(); } catch (MqttException e) {
                                        Log.w(TAG, "Disconnect after subscribe failed", e);
                                    }
                                    return;
                                }
                                scheduleTimeoutIfNeeded();
                            }
                            @Override public void onFailure(IMqttToken token, Throwable exception) {
                                Log.e(TAG, "Subscribe failed", exception);
                                safeCallError(new Exception("Subscribe failed", exception));
                            }
                        });
                    } catch (MqttException e) {
                        safeCallError(e);
                    }
                }

                @Override public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.e(TAG, "Connect failed", exception);
                    safeCallError(new Exception("Connect failed", exception));
                }
            });

        } catch (Exception e) {
            safeCallError(e);
        }
    }

    /**
     * Waits up to 5000 ms for the broker disconnect, then closes and clears the client in every
     * case. Errors are only logged, never passed to the listener. A second call only re-cancels
     * the timeout, because client is already null.
     */
    public void disconnect() {
        closed = true;
        cancelTimeout();
        if (client != null) {
            try {
                try {
                    if (client.isConnected()) {
                        IMqttToken token = client.disconnect();
                        try { token.waitForCompletion(5000); } catch (Exception ignored) {
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Disconnect call failed", e);
                }
            } finally {
                try { client.close(); } catch (Exception ignored) {
                }
                client = null;
            }
        }
    }

    private void scheduleTimeoutIfNeeded() {
        cancelTimeout();
        // For timeoutSeconds 30, the task runs after 30 * 1000 = 30000 ms; zero or a negative
        // value arms nothing.
        if (timeoutSeconds > 0 && listenerRef != null) {
            handler.postDelayed(timeoutTask, timeoutSeconds * 1000L);
        }
    }

    private void cancelTimeout() {
        try { handler.removeCallbacks(timeoutTask); } catch (Exception e) {
            Log.w(TAG, "cancelTimeout failed", e);
        }
    }

    /**
     * The listener receives onTimeout before disconnect runs, and disconnect then marks the
     * instance closed.
     */
    private void onTimeout() {
        try {
            Log.i(TAG, "Timeout reached (" + timeoutSeconds + "s)");
            if (listenerRef != null) {
                try { listenerRef.onTimeout(timeoutSeconds); } catch (Throwable t) {
                    Log.w(TAG, "Listener onTimeout threw", t);
                }
            }
            disconnect();
        } catch (Exception e) {
            safeCallError(e);
        }
    }

    /**
     * These wrappers skip the call when no listener has been set and log any Throwable it throws,
     * so a failing listener cannot break the MQTT callbacks.
     */
    private void safeCallMessage(String topic, String payload, int qos) {
        try { if (listenerRef != null) listenerRef.onMessage(topic, payload, qos); } catch (Throwable t) {
            Log.w(TAG, "Listener onMessage threw", t);
        }
    }
    private void safeCallError(Exception e) {
        try { if (listenerRef != null) listenerRef.onError(e); } catch (Throwable t) {
            Log.w(TAG, "Listener onError threw", t);
        }
    }
    private void safeCallConnected() {
        try { if (listenerRef != null) listenerRef.onConnected(); } catch (Throwable t) {
            Log.w(TAG, "Listener onConnected threw", t);
        }
    }
    private void safeCallDisconnected() {
        try { if (listenerRef != null) listenerRef.onDisconnected(); } catch (Throwable t) {
            Log.w(TAG, "Listener onDisconnected threw", t);
        }
    }
}
