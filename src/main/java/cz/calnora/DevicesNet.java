/*
 * Sends a byte payload to a network printer over a plain TCP socket on a background thread and
 * reports the outcome through NetListener. send splits the address into host and port and starts a
 * thread running sendData. sendData may first query printer status, then writes the data, closes
 * the socket and calls onPrinted or onError. Callbacks therefore arrive on that worker thread, not
 * on the caller's.
 */
package cz.calnora;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.NoRouteToHostException;
import java.net.Socket;

/**
 * Sends data to a network printer.
 */
public class DevicesNet {
    private final String address;
    private final NetListener listener;

    public DevicesNet(String address, NetListener listener) {
        this.address = address;
        this.listener = listener;
    }

    public void send(byte[] data) {
        // The address has the form host:port. A missing or non-numeric port makes the index or
        // parseInt throw and leaves the default 9100, so "printer" gives port 9100 and
        // "printer:9101" gives 9101.
        String[] data1 = address.split(":");
        String ip = data1[0];
        int port = 9100;
        try {
            port = Integer.parseInt(data1[1]);
        } catch (Exception ex) {
        }
        final int port2 = port;
        new Thread(() -> sendData(ip, port2, data, listener)).start();
    }

    private void sendData(String ip, int port, byte[] data, NetListener listener) {
        try {
            Socket socket = new Socket(ip, port);
            // The 200 ms timeout bounds the status read. A printer that does not answer in time
            // raises SocketTimeoutException, which ends in onError.
            socket.setSoTimeout(200);
            OutputStream os = socket.getOutputStream();
            InputStream is = socket.getInputStream();
            boolean isOk;
            isOk = true;
            // An empty array makes this index throw, which also ends in onError.
            if (data[0] == 0x27) {
                // query printer status first
                os.write(new byte[]{});
                int r = is.read();
                // Only the bits in MASK are compared with OK. Example: a reply of 0x16 masks to
                // 0x12 and passes, while end of stream, read as -1, masks to 0x9B and fails.
                isOk = (r & MASK) == OK;
            }
            if (isOk) {
                os.write(data);
            }

            is.close();
            os.close();

            socket.close();
            // The not-ready exception is thrown only after the streams and socket are closed, and
            // it reaches onError through the catch below.
            if (!isOk) {
                throw new Exception("Printer not ready.");
            }
            if (listener != null) {
                listener.onPrinted();
            }
        } catch (Exception e) {
            e.printStackTrace();
            String message;
            if (e instanceof NoRouteToHostException) {
                message = "Printer unreachable.";
            } else {
                // Other errors pass on their own message, which may be null.
                message = e.getMessage();
            }

            if (listener != null) {
                listener.onError(message);
            }
        }
    }

    private final static int OK = 0x12;
    private final static int MASK = 0x9B; // 1001 1011


    /**
     * Used to get result of sending data.
     */
    public interface NetListener {

        /**
         * Called, when printing is completed.
         */
        void onPrinted();

        /**
         * CAlled, when an error occured during printing.
         *
         * @param message error message
         */
        void onError(String message);
    }

}
