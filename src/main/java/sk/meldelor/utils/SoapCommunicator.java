package sk.meldelor.utils;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class SoapCommunicator {
    private byte[] data;
    private int rc;
    private HttpURLConnection conn;
    private boolean canceled;
    private SoapCommunicator call;

    private String errorMessage = "";

    public void cancel() {
        if (conn != null) {
            conn.disconnect();
        }
        // A request started by https2 holds its connection in its own communicator.
        if (call != null) {
            call.cancel();
        }
    }

    /**
     * Returns the HTTP status, or -1 if the request failed before a response; the error text is
     * then in getErrorMessage.
     */
    public int https(final String link, final String postData, final int timeout) {
        int statusCode = -1;

        try {
            URL url = new URL(link);

            // Ak je to HTTPS, musíme pre SSL factory nastaviť ako HttpsURLConnection
            if (link.startsWith("https:")) {
                // The cast is only valid for https URLs, which is why the scheme is tested first.
                conn = (HttpsURLConnection) url.openConnection();
                ((HttpsURLConnection) conn).setSSLSocketFactory(new TLSSocketFactory());
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }

            // The same value, in milliseconds, limits both the connect and each read.
            conn.setReadTimeout(timeout);
            conn.setConnectTimeout(timeout);
            conn.setDoInput(true);
            conn.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8");
            conn.setRequestProperty("accept", "application/soap+xml");

            if (postData != null) {
                // Nastavenie na POST
                conn.setRequestMethod("POST");
                // The request sends a body only with doOutput set; the method must be set before
                // the output stream is opened.
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(postData);
                writer.flush();
                writer.close();
                os.close();
            } else {
                // GET request nemá telo
                conn.setDoOutput(false);
            }

            statusCode = conn.getResponseCode();

            // Čítanie odpovede
            InputStream in;
            // Below 300 reads the normal body; otherwise the error stream, which can be null and
            // then lands in the catch.
            if (statusCode < 300) {
                in = conn.getInputStream();
            } else {
                in = conn.getErrorStream();
            }

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int bytesRead;
            while ((bytesRead = in.read(buf)) != -1) {
                buffer.write(buf, 0, bytesRead);
            }
            // Data is only set on a full read; on failure it keeps its previous value.
            this.data = buffer.toByteArray();

        } catch (Exception e) {
            errorMessage = e.getMessage();
        }

        return statusCode;
    }

    /**
     * Vykoná https() v samostatnom vlákne s časovým limitom.
     * Ak operácia presiahne timeout, spojenie sa zruší.
     */
    public int https2(final String link, final String postData, final int timeout) {
        // Resets the shared state so values from an earlier call are not returned.
        rc = -1;
        data = null;
        canceled = false;
        // Each call runs on its own communicator, so a worker left from an earlier timed-out call
        // cannot change this call's state.
        final SoapCommunicator call = new SoapCommunicator();
        call.rc = -1;
        this.call = call;

        // Captured so the worker can wake this thread by interrupt when the request ends.
        final Thread thread = Thread.currentThread();

        // Toto vlákno vykoná samotný HTTPS request
        new Thread() {
            @Override
            public void run() {
                try {
                    call.rc = call.https(link, postData, timeout);
                } catch (Exception ex) {
                    // Nič, výnimka je už ošetrená v metóde https()
                }
                // Keď sa request skončí, informuj hlavné vlákno
                if (!call.canceled) {
                    // Skipped once the timeout has fired, so a late finish does not interrupt the
                    // caller in later work.
                    thread.interrupt();
                }
            }
        }.start();

        // Hlavné vlákno počká, kým sa request nedokončí alebo sa neskončí timeout
        try {
            // Sleeps the full timeout; an interrupt from the worker ends it early and lands in the
            // catch.
            Thread.sleep(timeout);
            // Ak sa dostaneme sem, znamená to, že časový limit vypršal
            call.canceled = true;
            // Disconnecting forces the blocked worker's read to fail, ending its request.
            call.cancel(); // Odpojí HttpURLConnection
            errorMessage = "Timeout " + timeout + " milliseconds.";
        } catch (Exception e) {
            // Vlákno sa "prebudilo" pred uplynutím času = odpoveď dorazila
            errorMessage = call.errorMessage;
        }
        rc = call.rc;
        data = call.data;

        // After a timeout this is still -1 unless the worker set it in the gap after sleeping.
        return rc;
    }

    public String getData(){
        // Decodes with the platform default charset.
        if(data != null)
            return new String(data);
        else
            return null;
    }

    public byte[] getBytes(){
        return data;
    }

    public String getErrorMessage(){
        return errorMessage;
    }
}
