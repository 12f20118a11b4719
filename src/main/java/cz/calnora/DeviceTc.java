/*
 * Prints logos, QR codes and text through the iPosPrinter service, which is bound as an Android
 * service. printObjects stores the list and then either prints at once, if the service interface
 * is already held, or binds the service. In the second case onServiceConnected captures the
 * interface and prints the stored list, so the first print happens later, once binding completes.
 * print sends printerInit, one or more commands per item and finally printerPerformPrint, passing
 * a callback that only logs the results. close unbinds and clears the interface, so the next
 * printObjects call binds again.
 */
package cz.calnora;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.iposprinter.iposprinterservice.IPosPrinterCallback;
import com.iposprinter.iposprinterservice.IPosPrinterService;

import java.util.List;

public class DeviceTc
{
    private static final String TAG="DeviceTC";

    private static DeviceTc instance = null;

    /**
     * Null while unbound or after a disconnect or close; printObjects uses it to choose between
     * binding and printing directly.
     */
    private IPosPrinterService mIPosPrinterService;

    private ServiceConnection connectService = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mIPosPrinterService = IPosPrinterService.Stub.asInterface(iBinder);
            try
            {
                // Prints the list that printObjects stored before it started binding; errors are
                // only logged.
                print();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mIPosPrinterService = null;
        }
    };
    /**
     * Results are only logged and never reach the caller of printObjects.
     */
    private IPosPrinterCallback callback = new IPosPrinterCallback.Stub(){
        @Override
        public void onRunResult(boolean isSuccess) throws RemoteException {
            Log.i(TAG,"result:"+isSuccess+"\n");
        }

        @Override
        public void onReturnString(final String value) throws RemoteException {
            Log.i(TAG,"result:"+value+"\n");
        }
    };

    /**
     * Holds the list until the print that runs after binding; a second call before binding
     * completes replaces it, so only the later list is printed.
     */
    private List<Object> printObjects;

    private DeviceTc(){}

    public static DeviceTc getInstance()
    {
        if (instance == null)
            instance = new DeviceTc();

        return instance;
    }

    private void print()
    {
        try
        {
            int align = 0;// 0-left; 1-middle 2-right
            int logoIndex = 0;
            int lineUnit = 1;// 1-one line;

            mIPosPrinterService.printerInit(callback);

            for (Object obj : printObjects)
            {
                if (obj instanceof Bitmap) // logo
                {
                    Bitmap bitmap = (Bitmap) obj;
                    int width = bitmap.getWidth();
                    // Chooses the printBitmap argument by bitmap width: 80 px gives 2, and 384 px
                    // gives 9.
                    if (width < 100) logoIndex = 2;
                    else logoIndex = 9;

                    mIPosPrinterService.setPrinterPrintAlignment(0, callback);
                    mIPosPrinterService.printBitmap(1, logoIndex, bitmap, callback);
                    // lineUnit + 9 gives 10 blank lines, the same count as after a QR code.
                    mIPosPrinterService.printBlankLines(1, lineUnit + 9, callback);
                }
                else
                {
                    String s = (String)obj;

                    if (s.startsWith(""))
                    {
                        // Drops the first four characters and all newlines before the payload is
                        // passed to printQRCode.
                        String data = s.substring(4).replace("\n", "");
                        mIPosPrinterService.setPrinterPrintAlignment(1, callback);
                        mIPosPrinterService.printQRCode(data, 8, 1, callback);
                        mIPosPrinterService.printBlankLines(1, 10, callback);
                    }
                    else
                    {
                        // Only strings containing both braces go through tag parsing; the others
                        // are printed left aligned as they are.
                        if (s.contains("{") && s.contains("}"))
                        {
                            printSpecial(s);
                        }
                        else
                        {
                            mIPosPrinterService.setPrinterPrintAlignment(align, callback);
                            mIPosPrinterService.printText(s, callback);
                        }
                    }
                }
            }

            // Called once after every item has been queued for this list.
            mIPosPrinterService.printerPerformPrint(100, callback);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Tag parsing here tracks only the width flag: {w} and {l} select size 48, {s} and {h} select
     * 24, {c} has no effect, and alignment stays left. For example, "{w}ABC{s}def" sends "ABC" at
     * 48 and "def" at 24, because each tag first flushes the pending text at the current size.
     */
    private void printSpecial(String s) throws Exception
    {
        mIPosPrinterService.setPrinterPrintAlignment(0, callback);

        boolean w = false;


        StringBuffer sb = new StringBuffer(256);

        for (int i=0; i<s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == '{')
            {
                if (sb.length()>0)
                {
                    mIPosPrinterService.printSpecifiedTypeText(sb.toString(), "", w ? 48 : 24, callback);
                    sb.setLength(0);
                }

                char command = s.charAt(++i);
                switch (command)
                {
                    case 'c':
                        break;
                    case 's':
                        w = false;
                        break;
                    case 'w':
                        w = true;
                        break;
                    case 'h':
                        w = false;
                        break;
                    case 'l':
                        w = true;
                        break;
                }
                // Skips the closing brace of the three-character tag.
                i++; // '}'
            }
            else
            {
                sb.append(c);
            }
        }

        // Sends the text after the last tag at the size in effect at that point.
        mIPosPrinterService.printSpecifiedTypeText(sb.toString(), "", w ? 48 : 24, callback);
    }

    /**
     * Uses an explicit intent by package and action, and BIND_AUTO_CREATE creates the service if
     * it is not running; the result arrives in connectService.
     */
    private void start(final Context context)
    {
        Intent intent=new Intent();
        intent.setPackage("com.iposprinter.iposprinterservice");
        intent.setAction("com.iposprinter.iposprinterservice.IPosPrintService");
        context.bindService(intent, connectService, Context.BIND_AUTO_CREATE);
    }

    public void close(Context context)
    {
        // While binding is still pending the interface is null, so nothing is unbound then.
        if (mIPosPrinterService != null)
        {
            context.unbindService(connectService);
            mIPosPrinterService = null;
        }
    }

    public void printObjects(final Context context, int width, List<Object> objects)
    {
        printObjects = objects; //aby v metode print byly zname parametry
        if (mIPosPrinterService == null)
        {
            start(context);
        }
        else
        {
            print();
        }
    }
}
