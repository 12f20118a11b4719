/*
 * Uses the printer library's serial connection as a plain byte channel to a device chosen by the
 * caller, from a single shared instance. init connects once; later calls return early after the
 * connection callback has reported state 1. The observer stores each chunk the library reads in
 * dataIn. sendData writes through the printer object, and recvData polls dataIn for up to 1000
 * ms-spaced checks and takes the chunk. Power is switched on after the connection is requested.
 */
package cz.calnora;

import android.content.Context;

import com.rt.printerlibrary.bean.SerialPortConfigBean;
import com.rt.printerlibrary.connect.PrinterInterface;
import com.rt.printerlibrary.factory.connect.SerailPortFactory;
import com.rt.printerlibrary.factory.printer.ThermalPrinterFactory;
import com.rt.printerlibrary.observer.PrinterObserver;
import com.rt.printerlibrary.observer.PrinterObserverManager;
import com.rt.printerlibrary.printer.RTPrinter;
import com.rt.printerlibrary.utils.PrinterPowerUtil;

import java.io.File;
import java.lang.reflect.Method;

public class DeviceImachineSerial {
	
	private static DeviceImachineSerial instance=null;
    private RTPrinter rtPrinter = null;
    /**
     * Set only by the connection callback; public, so callers can check whether the link is up.
     */
    public boolean isInitialized = false;
	private byte []dataOut;
	/**
	 * Holds the latest chunk from the read callback until recvData takes it; a newer chunk
	 * replaces an unread one.
	 */
	private byte []dataIn;
    private PrinterObserver printerObserver = null;
	
	public static DeviceImachineSerial getInstance(){
        if(instance==null){
        	instance=new DeviceImachineSerial();
        }
        return instance;
    } 
	
    private void initSerial(Context context, String deviceName, int speed) {
        try {
        	
        	final Context con=context;
            if (printerObserver != null) {
            	PrinterObserverManager.getInstance().remove(printerObserver);
            	printerObserver = null;
            }
            if (rtPrinter != null) {
            	try {
            		rtPrinter.disConnect();
            	} catch (Exception e) {
            		e.printStackTrace();
            	}
            }
            rtPrinter = new ThermalPrinterFactory().create();
            
            final PrinterPowerUtil printerPowerUtil=new PrinterPowerUtil(context);
            printerObserver = new PrinterObserver() {
                @Override
                public void printerObserverCallback(final PrinterInterface printerInterface, int state) {
                    if (state == 1){
                    	isInitialized = true;
                    }
                }

                @Override
                public void printerReadMsgCallback(PrinterInterface printerInterface, byte[] bytes) {
                    System.out.println("Read bytes from device: "+bytes.length);
                    dataIn=bytes;
                }
            };
            PrinterObserverManager.getInstance().add(printerObserver);
        	
    		SerialPortConfigBean serialPortConfigBean=new SerialPortConfigBean().getDefaultConfig();

            // The caller's device file and baud rate replace the library's defaults.
            serialPortConfigBean.setBaudrate(speed);
            serialPortConfigBean.setFile(new File(deviceName));

            Method method = Class.forName(
                    "com.rt.printerlibrary.bean.SerialPortConfigBean").getMethod("setContext", Context.class);
            method.invoke(serialPortConfigBean, con);

            PrinterInterface portInterface= new SerailPortFactory().create();
            portInterface.setConfigObject(serialPortConfigBean);
    		rtPrinter.setPrinterInterface(portInterface);
    		rtPrinter.connect(serialPortConfigBean);
    		
            // Power is turned on only after the connect request, in the opposite order to
            // DeviceImachine.
            printerPowerUtil.setPrinterPower(true);
            
        } catch(Exception e) {
            e.printStackTrace();
        }          
        
    }
      
    
    /**
     * isInitialized becomes true only when the connection callback reports state 1. A call made
     * before that arrives drops the earlier observer and connection and opens the port again.
     */
    public void init(Context context, String deviceName, int speed) {

    	if(isInitialized) {
    		return;
    	}

    	initSerial(context, deviceName, speed);
    }
    
    
    public int sendData(byte[] cmd) {
    	// rtPrinter is null until init has run at least once. The returned count is always
    	// cmd.length and does not confirm the write.
    	rtPrinter.writeMsg(cmd);
        return cmd.length;
    }

    public int recvData(byte[] readBuffer) {
    	int res=0;
        for(int i=0; i<1000; i++)
        {
        	// Reads dataIn once, so the null check and the copy use the same array even if the
        	// callback replaces it meanwhile.
        	byte[] received = dataIn;
        	if(received != null) {
        		res=received.length;
           		// readBuffer must be at least as long as the chunk, or the copy throws out of
           		// recvData.
           		System.arraycopy(received, 0, readBuffer, 0, res);
           		dataIn=null;
         		break;
        	}
        	try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        }
        return res;
    }

}
