/*
 * Each request's body, remote address, method and path go to a fresh EkasaRestApi, whose response
 * code, text and data become the HTTP response. The content type is picked from the data's first
 * character. A bound screen gets the service through LocalBinder and calls setGuiParameters. Those
 * fields are shared between the UI thread and NanoHTTPD's request threads, so both the setter and
 * showMessage are synchronized.
 */
package cz.calnora.eet.babisjevul;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import fi.iki.elonen.NanoHTTPD;

/**
 * Runs the HTTP API server on port 8080 (the port of the default apiUrl) from creation to
 * destruction and hands every request to EkasaRestApi. While ActivityHttpServer is bound, each
 * request is written into its message view.
 */
public class HttpServerService extends Service {
    private static final String TAG = "HttpServerService";
    private static final int PORT = 8080;

    private final IBinder binder = new LocalBinder();
    private Server server;
    private Activity activity;
    private TextView msg;

    public class LocalBinder extends Binder {
        HttpServerService getService() {
            return HttpServerService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        server = new Server();
        try {
            // The true flag makes NanoHTTPD's listener thread a daemon. A failed start, such as
            // the port already being taken, is only logged, so the service stays alive but answers
            // nothing.
            server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        } catch (IOException e) {
            Log.e(TAG, "Server not started", e);
        }
    }

    @Override
    public void onDestroy() {
        server.stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Null for both detaches the screen.
     */
    public synchronized void setGuiParameters(Activity activity, TextView msg) {
        this.activity = activity;
        this.msg = msg;
    }

    /**
     * The first IPv4 address of this device that is not a loopback one.
     */
    public String getIpAddress() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getIpAddress", e);
        }
        // Returned when no interface has a non-loopback IPv4 address, or when enumerating
        // interfaces throws.
        return "127.0.0.1";
    }

    public int getPort() {
        return PORT;
    }

    private synchronized void showMessage(final String text) {
        // The view is copied under the lock so the posted lambda keeps using it even if
        // setGuiParameters clears the fields before the UI thread runs. runOnUiThread is needed
        // because serve runs on a NanoHTTPD worker thread, and views may only be touched on the UI
        // thread.
        final TextView view = msg;
        if (activity != null && view != null) {
            activity.runOnUiThread(() -> view.append(text + "\n"));
        }
    }

    private class Server extends NanoHTTPD {
        Server() {
            super(PORT);
        }

        @Override
        public Response serve(IHTTPSession session) {
            String ip = session.getRemoteIpAddress();
            String method = session.getMethod().name();
            String path = session.getUri();
            String body;
            try {
                body = readBody(session);
            } catch (IOException e) {
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, e.getMessage());
            }

            // A new instance per request keeps the response fields of concurrent requests apart.
            final EkasaRestApi api = new EkasaRestApi();
            api.processRequest(HttpServerService.this, ip, method, path, body);
            showMessage(ip + " " + method + " " + path + " -> " + api.getResponseCode() + " " + api.getResponseText());

            // A custom status passes any code the API chose straight through, with a description
            // such as "200 OK" built from the same code and text.
            Response.IStatus status = new Response.IStatus() {
                @Override
                public String getDescription() {
                    return api.getResponseCode() + " " + api.getResponseText();
                }

                @Override
                public int getRequestStatus() {
                    return api.getResponseCode();
                }
            };
            String data = api.getResponseData() == null ? "" : api.getResponseData();
            // For example, "{...}" or "[...]" gives application/json, "<...>" gives
            // application/xml, and a null or empty response gives text/plain.
            String mime = data.startsWith("<") ? "application/xml" : data.startsWith("{") || data.startsWith("[") ? "application/json" : "text/plain";
            return newFixedLengthResponse(status, mime + "; charset=utf-8", data);
        }

        /**
         * Reads exactly Content-Length bytes as UTF-8; no length gives an empty body.
         */
        private String readBody(IHTTPSession session) throws IOException {
            // NanoHTTPD stores header names in lower case, so the lower-case key matches any
            // spelling the client used.
            String length = session.getHeaders().get("content-length");
            byte[] buf = new byte[length == null ? 0 : Integer.parseInt(length.trim())];
            InputStream in = session.getInputStream();
            int read = 0;
            // A single read may return fewer bytes than asked for, so reading loops until the
            // buffer is full. End of stream before that gives an IOException, which serve answers
            // with 400.
            while (read < buf.length) {
                int n = in.read(buf, read, buf.length - read);
                if (n < 0) throw new IOException("Incomplete body");
                read += n;
            }
            return new String(buf, StandardCharsets.UTF_8);
        }
    }
}
