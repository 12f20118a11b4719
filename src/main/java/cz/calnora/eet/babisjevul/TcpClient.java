package cz.calnora.eet.babisjevul;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * TCP connection to a Nexi ZVT terminal: connect, send bytes, receive one message at a time.
 */
public class TcpClient {
    private final String host;
    private final int port;
    private Socket socket;
    private InputStream in;
    private OutputStream out;

    public TcpClient(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * Connects within the timeout (ms); false when the terminal cannot be reached.
     */
    public boolean connect(int timeout) {
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), timeout);
            in = socket.getInputStream();
            out = socket.getOutputStream();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            // Clears the fields after a failed connect, so a later disconnect starts from null.
            disconnect();
            return false;
        }
    }

    /**
     * Sends the data; false when it could not be written.
     */
    public boolean send(byte[] data) {
        try {
            out.write(data);
            out.flush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads one ZVT message (APDU: 2 command bytes, a length byte or 0xFF and 2 length bytes with
     * the low byte first, then the data) within the timeout (ms), cut to maxLength bytes; null when
     * nothing came.
     */
    public byte[] receive(int maxLength, int timeout) throws IOException {
        // The timeout applies to each read, not to the whole message.
        socket.setSoTimeout(timeout);
        byte[] header = new byte[3];
        try {
            // Only a timeout on the first byte means "nothing came". A timeout later in the
            // message is thrown to the caller.
            readFully(header, 0, 1);
        } catch (SocketTimeoutException e) {
            return null;
        }
        readFully(header, 1, 2);
        int length = header[2] & 0xFF;
        byte[] extended = new byte[0];
        // 0xFF in the length byte means two extended length bytes follow.
        if (length == 0xFF) {
            extended = new byte[2];
            readFully(extended, 0, 2);
            // Low byte first: the bytes 0x2C 0x01 give 300.
            length = (extended[0] & 0xFF) | (extended[1] & 0xFF) << 8;
        }
        byte[] message = new byte[3 + extended.length + length];
        System.arraycopy(header, 0, message, 0, 3);
        System.arraycopy(extended, 0, message, 3, extended.length);
        readFully(message, 3 + extended.length, length);
        // The whole message is read before it is cut, so the stream stays aligned on the next
        // message.
        return message.length > maxLength ? Arrays.copyOf(message, maxLength) : message;
    }

    private void readFully(byte[] buffer, int offset, int length) throws IOException {
        while (length > 0) {
            int n = in.read(buffer, offset, length);
            // read returns -1 once the peer has closed the stream.
            if (n < 0) throw new IOException("Connection closed by " + host + ":" + port);
            offset += n;
            length -= n;
        }
    }

    public void disconnect() {
        try {
            if (socket != null) socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        socket = null;
        in = null;
        out = null;
    }
}
