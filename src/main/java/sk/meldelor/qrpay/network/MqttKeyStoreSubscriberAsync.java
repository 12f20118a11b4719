/*
 * Connects to an MQTT broker over TLS built from a client KeyStore, subscribes to one topic and
 * reports events to a MessageListener. connectAndSubscribe chains asynchronous steps: connect,
 * then subscribe, then arm a timeout on the main-thread Handler. An arriving message cancels the
 * timeout and can trigger disconnect. Paho callback threads and the main thread share the closed
 * flag, the client field and listenerRef. Once disconnect has run, closed stays true, so later
 * connectAndSubscribe calls return at once and in-flight connect or subscribe completions
 * disconnect instead of continuing.
 */
package sk.meldelor.qrpay.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.UUID;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Async MQTT subscriber with KeyStore-based TLS socket factory and timeout handling.
 */
public class MqttKeyStoreSubscriberAsync {
    private static final String TAG = "MqttKSSubscriberAsync";

    private final Context context;
    private final String brokerUri;
    private final KeyStore clientKeyStore;
    private final char[] keyPassword;
    /**
     * Always true, so the broker keeps no session between connections; each connection also uses a
     * fresh random client id.
     */
    private final boolean cleanSession = true;
    private final long timeoutSeconds;
    private final boolean autoDisconnectOnMessage;

    private MqttAsyncClient client;
    /**
     * Bound to the main looper, so the timeout and the auto-disconnect both run on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one Runnable instance so that removeCallbacks in cancelTimeout can find and remove
     * the posted task.
     */
    private final Runnable timeoutTask = this::onTimeout;
    /**
     * Volatile because disconnect sets it while Paho callbacks on other threads read it.
     */
    private volatile boolean closed = false;

    /**
     * Replaced on each connectAndSubscribe; every listener call goes through it and is skipped
     * while it is null.
     */
    private MessageListener listenerRef;

    public interface MessageListener {
        void onMessage(String topic, String payload, int qos);
        void onError(Exception e);
        void onConnected();
        void onDisconnected();
        void onTimeout(long timeoutSeconds);
    }

    public MqttKeyStoreSubscriberAsync(Context context,
                                       String brokerUri,
                                       KeyStore ks,
                                       char[] keyPassword,
                                       long timeoutSeconds,
                                       boolean autoDisconnectOnMessage) {
        this.context = context != null ? context.getApplicationContext() : null;
        this.brokerUri = brokerUri;
        this.clientKeyStore = ks;
        // A null password becomes an empty array, so the TLS setup always receives a non-null
        // array.
        this.keyPassword = keyPassword != null ? keyPassword : new char[0];
        this.timeoutSeconds = timeoutSeconds;
        this.autoDisconnectOnMessage = autoDisconnectOnMessage;
    }

    /**
     * Returns at once, and results arrive through the listener. Failures in TLS setup, client
     * creation or the connect call are reported via onError rather than thrown.
     */
    public void connectAndSubscribe(final String topic, final int qos, final MessageListener listener) {
        if (closed) return;
        this.listenerRef = listener;

        try {
            TLSUtils.SslPair pair = TLSUtils.createSslPairFromKeyStore(this.clientKeyStore, this.keyPassword, null);

            // generate unique client id
            final String clientId = UUID.randomUUID().toString();
            // A new random id for each call, so separate connections do not reuse an id.
            client = new MqttAsyncClient(brokerUri, clientId, null);

            client.setCallback(new MqttCallback() {
                @Override
                public void connectionLost(Throwable cause) {
                    Log.w(TAG, "connectionLost", cause);
                    // Cancelling here stops a pending timeout from reporting onTimeout after the
                    // connection is already gone.
                    cancelTimeout();
                    safeCallDisconnected();
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) {
                    // The timeout stops on any message, before decoding, so a message counts as
                    // the answer even if the listener then fails.
                    cancelTimeout();
                    try {
                        String payload = new String(message.getPayload(), StandardCharsets.UTF_8);
                        Log.i(TAG, "Received message qos=" + message.getQos() + " topic=" + topic);
                        // deliver message even if already closed
                        safeCallMessage(topic, payload, message.getQos());

                        // Auto-disconnect (if enabled) — posted to handler to avoid reentrancy from paho callback
                        if (autoDisconnectOnMessage) {
                            handler.post(() -> {
                                try {
                                    disconnect();
                                } catch (Exception e) {
                                    Log.w(TAG, "Auto-disconnect failed", e);
                                }
                            });
                        }
                    } catch (Exception e) {
                        safeCallError(e);
                    }
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                    // not used for subscriber
                }
            });

            MqttConnectOptions options = new MqttConnectOptions();
            options.setSocketFactory(pair.socketFactory);
            options.setCleanSession(cleanSession);
            // With no automatic reconnect, the subscription stays down after connectionLost until
            // connectAndSubscribe runs again. Keep-alive is 60 s, and the connect attempt times
            // out after 30 s.
            options.setAutomaticReconnect(false);
            options.setKeepAliveInterval(60);
            options.setConnectionTimeout(30);

            final String finalTopic = topic;
            final int finalQos = qos;

            // disconnect() may clear the client field while this connect is in progress.
            final MqttAsyncClient connectingClient = client;
            client.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    // If we've already been marked closed, disconnect quietly.
                    if (closed) {
                        Log.i(TAG, "Connected but already closed; disconnecting client");
                        try {
                            if (connectingClient.isConnected()) connectingClient.disconnect();
                        } catch (MqttException e) {
                            Log.w(TAG, "Disconnect during onSuccess failed", e);
                        }
                        return;
                    }

                    Log.i(TAG, "Connected, now subscribing to " + finalTopic);
                    // onConnected fires before the subscribe request, so the listener may hear of
                    // a connection whose subscribe later fails.
                    safeCallConnected();
                    try {
                        connectingClient.subscribe(finalTopic, finalQos, null, new IMqttActionListener() {
                            @Override
                            public void onSuccess(IMqttToken asyncActionToken) {
                                Log.i(TAG, "Subscribe OK");
                                // If closed occurred while subscribing, just disconnect quietly.
                                if (closed) {
                                    Log.i(TAG, "Closed after subscribe; disconnecting");
                                    try {
                                        if (connectingClient.isConnected()) connectingClient.disconnect();
                                    } catch (MqttException e) {
                                        Log.w(TAG, "Disconnect after subscribe failed", e);
                                    }
                                    return;
                                }
                                // The timeout is armed only after the subscription is confirmed,
                                // so it measures the wait for a message, not the connect time.
                                scheduleTimeoutIfNeeded();
                            }

                            @Override
                            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                                Log.e(TAG, "Subscribe failed", exception);
                                safeCallError(new Exception("Subscribe failed", exception));
                            }
                        });
                    } catch (MqttException e) {
                        safeCallError(e);
                    }
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.e(TAG, "Connect failed", exception);
                    safeCallError(new Exception("Connect failed", exception));
                }
            });

        } catch (Exception e) {
            safeCallError(e);
        }
    }

    public void disconnect() {
        // Set first, so connect or subscribe completions still in flight see it and disconnect
        // quietly.
        closed = true;
        cancelTimeout();
        if (client != null) {
            try {
                if (client.isConnected()) {
                    try {
                        IMqttToken t = client.disconnect();
                        try {
                            // Blocks the calling thread for up to 5 seconds; on the
                            // auto-disconnect and timeout paths, that thread is the main thread.
                            t.waitForCompletion(5000);
                        } catch (Exception ignored) {
                            // ignore wait exceptions
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "Disconnect call failed", e);
                    }
                }
            } finally {
                try {
                    // close runs even if the client was not connected or its disconnect failed.
                    // Clearing the field means a repeated disconnect only sets closed and cancels
                    // the timeout. This path never calls the listener's onDisconnected.
                    client.close();
                } catch (Exception ignored) {}
                client = null;
            }
        }
    }

    private void scheduleTimeoutIfNeeded() {
        // Cancelling first keeps at most one timeout pending.
        cancelTimeout();
        // Zero or negative timeoutSeconds disables the timeout; a value of 30, for example, posts
        // the task 30000 ms ahead.
        if (timeoutSeconds <= 0) return;
        if (listenerRef == null) return;
        handler.postDelayed(timeoutTask, timeoutSeconds * 1000L);
    }

    private void cancelTimeout() {
        try {
            handler.removeCallbacks(timeoutTask);
        } catch (Exception e) {
            Log.w(TAG, "cancelTimeout failed", e);
        }
    }

    /**
     * Runs on the main thread. The listener hears onTimeout before disconnect, which then marks
     * the instance closed.
     */
    private void onTimeout() {
        try {
            Log.i(TAG, "Timeout reached (" + timeoutSeconds + "s)");
            MessageListener l = listenerRef;
            if (l != null) {
                try {
                    l.onTimeout(timeoutSeconds);
                } catch (Throwable t) {
                    Log.w(TAG, "Listener onTimeout threw", t);
                }
            }
            disconnect();
        } catch (Exception e) {
            safeCallError(e);
        }
    }

    // Defensive safe callers: wrap in try-catch so listener exceptions don't break MQTT callbacks.
    private void safeCallMessage(String topic, String payload, int qos) {
        try {
            // The field is read once into a local, so the null check and the call use the same
            // listener even if the field changes concurrently.
            MessageListener l = listenerRef;
            if (l != null) l.onMessage(topic, payload, qos);
        } catch (Throwable t) {
            Log.w(TAG, "Listener onMessage threw", t);
        }
    }

    private void safeCallError(Exception e) {
        try {
            MessageListener l = listenerRef;
            if (l != null) l.onError(e);
        } catch (Throwable t) {
            Log.w(TAG, "Listener onError threw", t);
        }
    }

    private void safeCallConnected() {
        try {
            MessageListener l = listenerRef;
            if (l != null) l.onConnected();
        } catch (Throwable t) {
            Log.w(TAG, "Listener onConnected threw", t);
        }
    }

    private void safeCallDisconnected() {
        try {
            MessageListener l = listenerRef;
            if (l != null) l.onDisconnected();
        } catch (Throwable t) {
            Log.w(TAG, "Listener onDisconnected threw", t);
        }
    }
}
