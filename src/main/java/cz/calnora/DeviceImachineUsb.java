/*
 * Sends a raw byte buffer to a USB thermal printer through the RT printer library, connecting on
 * demand. printData stores the buffer and either writes it at once when a connection is already
 * up, or starts connecting. The first connection attempt also registers a USB detach receiver and
 * a connection observer; later attempts only look up the device again and reconnect. The
 * observer's connected callback marks the instance ready and writes the stored buffer, so the
 * write happens after the connect succeeds, while a disconnect clears both the ready flag and the
 * pending buffer.
 */
package cz.calnora;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.rt.printerlibrary.bean.UsbConfigBean;
import com.rt.printerlibrary.connect.PrinterInterface;
import com.rt.printerlibrary.factory.connect.UsbFactory;
import com.rt.printerlibrary.factory.printer.ThermalPrinterFactory;
import com.rt.printerlibrary.observer.PrinterObserver;
import com.rt.printerlibrary.observer.PrinterObserverManager;
import com.rt.printerlibrary.printer.RTPrinter;

import java.util.HashMap;
import java.util.Iterator;

public class DeviceImachineUsb
{
    /**
     * Created once in initPrinter; it stays null until the first printData call, and the detach
     * receiver and print both rely on it.
     */
    private RTPrinter rtPrinter = null;
    private static DeviceImachineUsb instance = null;

    /**
     * Pending buffer: set by printData, written by print, cleared by the disconnected callback;
     * only the most recent buffer is kept.
     */
    private byte[] data;

    /**
     * True only between the observer's connected and disconnected callbacks; initAndPrint uses it
     * to choose between writing directly and reconnecting.
     */
    private boolean isInitialized = false;

    /**
     * Also acts as the first-call guard in initPrinter, so the receiver, the RTPrinter and the
     * observer are each created once.
     */
    private BroadcastReceiver broadcastReceiver = null;

    public static DeviceImachineUsb getInstance()
    {
        if (instance == null) instance = new DeviceImachineUsb();
        return instance;
    }

    /**
     * When not connected, nothing is written here; the write is deferred to the observer's
     * connected callback.
     */
    private void initAndPrint(Context context)
    {
        if (isInitialized)
            print();
        else
            initPrinter(context);
    }

    private void initPrinter(Context context) {
        try {
            // Registering a second observer would add another callback that calls print, so the
            // same buffer would be written once per observer.
            if (broadcastReceiver == null) {
                initBroadcast(context);
                ThermalPrinterFactory printerFactory = new ThermalPrinterFactory();
                rtPrinter = printerFactory.create();

                PrinterObserverManager.getInstance().add(new PrinterObserver() {

                    @Override
                    public void printerObserverCallback(PrinterInterface printerInterface, int i) {
                        if (i == 1) { // connected
                            isInitialized = true;
                            // The interface reported by the callback replaces the one set before
                            // connect, so writes go through the interface that reported the
                            // connection.
                            rtPrinter.setPrinterInterface(printerInterface);
                            print();
                        } else if (i == 0) { // disconnected
                            isInitialized = false;
                            // Dropping the buffer means data pending at disconnect is lost and
                            // must be passed to printData again.
                            data = null;
                        }
                    }

                    @Override
                    public void printerReadMsgCallback(PrinterInterface printerInterface, byte[] bytes) {
                        // Incoming printer bytes are only logged, by length.
                        System.out.println("Read bytes from printer: " + bytes.length);
                    }
                });
            }

            PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(context.getApplicationInfo().packageName), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // Returns null when no device matches; it is still passed on, and any resulting
            // exception ends in the catch below.
            UsbDevice usbDevice = findUsbDevice(context);
            UsbConfigBean usbConfigBean = new UsbConfigBean(context, usbDevice, mPermissionIntent);

            UsbFactory usbFactory = new UsbFactory();
            PrinterInterface printerInterface = usbFactory.create();
            printerInterface.setConfigObject(usbConfigBean);
            rtPrinter.setPrinterInterface(printerInterface);
            // The outcome of the connect is delivered to the observer registered above, which is
            // where the pending buffer gets written.
            rtPrinter.connect(usbConfigBean);
        } catch (Exception e)
        {
            // Failures are only logged; isInitialized stays false, so the next printData call
            // tries to connect again.
            e.printStackTrace();
        }


    }

    /**
     * Returns the first attached device whose product ID equals 33054, or null when none does; the
     * vendor ID is not checked, and with several matches the HashMap's iteration order decides
     * which one is returned.
     */
    private UsbDevice findUsbDevice(Context context)
    {
        UsbManager usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        UsbDevice usbDevice = null;

        HashMap<String, UsbDevice> devices = usbManager.getDeviceList();
        Iterator<UsbDevice> iterator = devices.values().iterator();
        while (iterator.hasNext())
        {
            UsbDevice device = iterator.next();
            if(device.getProductId()==33054){
                usbDevice = device;
                break;
            }
        }

        return usbDevice;
    }

    /**
     * The filter includes the attach actions, but onReceive acts only on detach.
     */
    private void initBroadcast(Context context)
    {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())){
                    // Any detached USB device triggers a disconnect, not only the printer.
                    rtPrinter.disConnect();
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(broadcastReceiver, filter);
    }

    private void print()
    {
        // Nothing is written when no buffer is pending, including after a disconnect has cleared
        // it.
        if (data != null)
            rtPrinter.writeMsgAsync(data);
    }

    public void printData(Context context, byte[] data)
    {
        // Overwrites any buffer that has not been written yet.
        this.data = data;
        initAndPrint(context);
    }
}
