/*
 * Sends a byte buffer to a network printer over TCP on a new background thread and reports the
 * result through NetListener. print splits a "host:port" string and hands the parts to sendData,
 * which opens a socket, optionally checks the printer's status byte, writes the data, closes the
 * streams and then calls onPrinted or onError. The listener runs on that worker thread, not on the
 * caller's thread.
 */
package cz.calnora;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.NoRouteToHostException;
import java.net.Socket;

public class DeviceNet
{
    private static DeviceNet instance;
    public static DeviceNet getInstance()
    {
        if (instance == null) instance = new DeviceNet();
        return instance;
    }
    private DeviceNet(){}

    /**
     * The status reply byte is ANDed with MASK, and printing continues only if the result equals
     * OK.
     */
    private static final int MASK = 0x9B;
    private static final int OK   = 0x12;

    public interface NetListener
    {
        void onPrinted();
        void onError(String msg);
    }

    public void print(String printer, byte[] data, NetListener listener)
    {
        // For example, "host" alone gives one element, so pe[1] throws and port stays 9100;
        // "host:abc" also keeps 9100 because parsing fails.
        String[] pe = printer.split(":");
        String host = pe[0];
        int port = 9100;
        try
        {
            port = Integer.parseInt(pe[1]);
        }
        catch (Exception e){};
        int finalPort = port;
        new Thread(() -> {
            sendData(host, finalPort, data, listener);
        }).start();
    }
    private void sendData(String host, int port, byte[] data, NetListener listener)
    {
        try
        {
            Socket socket = new Socket(host, port);
            // Bounds the status read below: with no reply within 200 ms, read throws and the
            // failure goes to onError.
            socket.setSoTimeout(200); // 200ms
            OutputStream outputStream = socket.getOutputStream();
            InputStream inputStream = socket.getInputStream();

            boolean canPrint = true;

            // data zacinajici 0x27 => nejdriv overit stav tiskarny
            if (data[0] == 0x27)
            {
                outputStream.write(new byte[]{});
                // At end of stream read returns -1, and -1 & 0x9B is 0x9B, which differs from
                // 0x12, so canPrint becomes false.
                canPrint = (inputStream.read() & MASK) == OK;
            }

            if (canPrint)
                outputStream.write(data);

            inputStream.close();
            outputStream.close();
            socket.close();

            // Throwing after the socket is closed sends the not-ready case through the same
            // onError path as other failures.
            if (!canPrint) throw new Exception("Printer not ready.");
            if (listener != null) listener.onPrinted();
        }
        catch (Exception e)
        {
            e.printStackTrace();

            String msg = e.getMessage();
            // Other exceptions pass their own message, which can be null.
            if (e instanceof NoRouteToHostException)
                msg = "Printer unreachable.";
            if (listener != null) listener.onError(msg);
        }
    }
}
