/*
 * Sends HTTP or HTTPS requests and keeps the last response code, body and error message for the
 * getters. The five-argument https opens the connection, picks the method and content type from
 * the body, writes the body as UTF-8 and reads the whole reply; the shorter https overloads only
 * fill in defaults. https2 runs a request on a worker thread and makes the caller sleep until the
 * worker interrupts it or the timeout passes, in which case it disconnects through the shared conn
 * field. download streams an HTTPS resource to a file and reports progress.
 */
package cz.calnora;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import sk.meldelor.utils.TLSSocketFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class SoapCommunicator {
    public interface ProgressListener {
        public void onProgress(String text);
    }

    public SoapCommunicator(){
    }

    /**
     * When this is unset, every HTTPS request gets a new TLSSocketFactory.
     */
    private SSLSocketFactory sslSocketFactory;

    /**
     * Holds the latest request so that cancel() can disconnect it from another thread.
     */
    private HttpURLConnection conn;

    public void cancel(){
        if(conn != null)
            conn.disconnect();
    }

    private int responseCode;
    private String errorMessage = "";
    private String outData;
    private boolean canceled;
    // The worker of the latest https2 call; a worker left from an earlier timed-out call changes nothing.
    private Thread worker;

    /**
     * The timeout applies to connect and to read separately, converted to milliseconds; for
     * HttpURLConnection a timeout of 0 means no limit.
     */
    public String https(String link, Map<String, String> headerFields, String method, String data, int timeoutSecs) throws Exception{
        responseCode = -1;
        outData = "";

        URL u = new URL(link);

        if(link.startsWith("https:")){
            conn = (HttpsURLConnection) u.openConnection();

            if(sslSocketFactory == null)
                ((HttpsURLConnection)conn).setSSLSocketFactory(new TLSSocketFactory());
            else
                ((HttpsURLConnection)conn).setSSLSocketFactory(sslSocketFactory);
        }
        else
            conn = (HttpURLConnection) u.openConnection();

        conn.setReadTimeout(timeoutSecs * 1000);
        conn.setConnectTimeout(timeoutSecs * 1000);

        conn.setDoInput(true);

        if (headerFields != null)
            for (String key : headerFields.keySet())
                conn.setRequestProperty(key, headerFields.get(key));

        // A body makes the default method POST and no body makes it GET; an explicit method is
        // used in either case.
        if(data != null) {
            if(method == null)
                method = "POST";

            conn.setDoOutput(true);
            conn.setRequestMethod(method);

            // The content type is guessed from the first character: "<" marks SOAP XML, "{" or "["
            // marks JSON, and anything else leaves the caller's headers alone. These calls run
            // after the header map is applied, so they override its Content-Type.
            if(data.startsWith("<")) {
                conn.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8");
                conn.setRequestProperty("accept", "application/soap+xml");
            } else if(data.startsWith("{") || data.startsWith("[")) {
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setRequestProperty("accept", "application/json");
            }

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(data);
            writer.flush();
            writer.close();
            os.close();
        } else {
            if(method == null)
                method = "GET";

            conn.setRequestMethod(method);
        }

        // This local variable shadows the field; the field is set only after the body is read, so
        // it stays -1 if reading fails.
        int responseCode = conn.getResponseCode();

        InputStream is;

        // Codes below 300 read the normal stream and others read the error stream. The error
        // stream may be null when the server sent no body, and an empty stream then gives an empty
        // result.
        if(responseCode < 300)
            is = conn.getInputStream();
        else
            is = conn.getErrorStream();

        if(is == null)
            is = new ByteArrayInputStream(new byte[0]);

        // The platform default charset decodes the reply, and readLine drops line endings, so
        // "a\r\nb" comes back as "a\nb\n".
        BufferedReader in = new BufferedReader(new InputStreamReader(is));

        StringBuilder sb = new StringBuilder();
        String str;
        while((str = in.readLine()) != null) {
            sb.append(str);
            sb.append('\n');
        }

        str = sb.toString();

        outData = str;
        this.responseCode = responseCode;

        return str;
    }

    public void setSSLSocketFactory(SSLSocketFactory ssf){
        sslSocketFactory = ssf;
    }

    /**
     * The cast to HttpsURLConnection means only https links work, and the configured socket
     * factory is not used. getInputStream throws for codes of 400 and above, so such responses end
     * in an exception rather than a returned code.
     */
    public int download(String link, String filename, ProgressListener progressListener) throws Exception{
        URL u = new URL(link);

        conn = (HttpsURLConnection) u.openConnection();

        ((HttpsURLConnection)conn).setSSLSocketFactory(new TLSSocketFactory());
        conn.setDoInput(true);
        conn.setRequestMethod("GET");

        int responseCode = conn.getResponseCode();
        InputStream is = conn.getInputStream();

        FileOutputStream os = new FileOutputStream(filename);

        byte[] buf = new byte[1024];
        int len;
        int sumLen = 0;
        // getContentLength gives -1 when the server sends no length, so progress then reads like
        // "2048 / -1".
        int totalLen = conn.getContentLength();

        while((len = is.read(buf)) != -1){
            os.write(buf, 0, len);
            if(progressListener != null) {
                sumLen += len;
                progressListener.onProgress(sumLen + " / " + totalLen);
            }
        }

        os.close();
        is.close();

        return responseCode;
    }

    public int getResponseCode(){
        return responseCode;
    }

    /**
     * The worker interrupts the calling thread when it finishes, which wakes the caller early from
     * the sleep below. If the sleep runs out instead, the request is disconnected and a timeout
     * message is set. The result is whatever outData holds when the caller wakes, and errorMessage
     * carries any failure.
     */
    public String https2(final String link, final String method, final String data, final int timeoutSecs){
        outData = null;
        canceled = false;
        final Thread thread = Thread.currentThread();

        Thread t = new Thread(){
            public void run(){
                try {
                    String np = https(link, method, data, timeoutSecs);
                    if(! canceled && worker == this)
                        outData = np;
                } catch (Exception ex) {
                    if(! canceled && worker == this)
                        errorMessage = ex.getMessage();
                }

                if(! canceled && worker == this)
                    thread.interrupt();
            }
        };

        worker = t;
        t.start();

        // Despite the name, this holds milliseconds: a timeout of 10 gives 10000.
        int seconds = timeoutSecs * 1000;
        try {
            Thread.sleep(seconds);
            canceled = true;
            // Disconnecting makes the worker's blocked request fail; canceled is set first, so
            // that worker does not overwrite the timeout message.
            cancel();
            errorMessage = "Timeout " + timeoutSecs + " seconds.";
        } catch (Exception e) {
        }

        return outData;
    }

    public String https(String link, String method, String data, int timeoutInSeconds) throws Exception {
        return https(link, null, method, data, timeoutInSeconds);
    }

    /**
     * Uses a 10-second timeout and returns the status code; the body is read through
     * getResponseData.
     */
    public int https(String link, Map<String, String> headerFields, String data) throws Exception {
        outData = https(link, headerFields, null, data, 10);
        return responseCode;
    }

    public int https(String link, Map<String, String> headerFields, String data, int timeoutSecs) throws Exception{
        outData = https(link, headerFields, null, data, timeoutSecs);
        return responseCode;
    }

    public String https(String link, String data, int timeoutInSeconds) throws Exception{
        return https(link, null, null, data, timeoutInSeconds);
    }

    public String getResponseData(){
        return outData;
    }

    public String getErrorMessage(){
        return errorMessage;
    }
}
