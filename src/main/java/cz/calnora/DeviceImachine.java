/*
 * Prints jobs on a thermal printer reached over a serial port through the printer library, from a
 * single shared instance. printData and printObjects store the job, clearing the other kind, and
 * call initAndPrint. Once connected, the job is printed at once. Otherwise initPrinter powers the
 * printer, waits 200 ms, registers an observer and connects, and the observer prints the pending
 * job when the connection reports state 1. Object jobs map each Bitmap to an image command, each
 * String starting with "QR: " to a QR code, and any other String to plain text.
 */
package cz.calnora;

import android.content.Context;
import android.graphics.Bitmap;

import com.rt.printerlibrary.bean.SerialPortConfigBean;
import com.rt.printerlibrary.cmd.Cmd;
import com.rt.printerlibrary.cmd.EscFactory;
import com.rt.printerlibrary.connect.PrinterInterface;
import com.rt.printerlibrary.enumerate.BarcodeStringPosition;
import com.rt.printerlibrary.enumerate.BarcodeType;
import com.rt.printerlibrary.enumerate.BmpPrintMode;
import com.rt.printerlibrary.enumerate.EscBarcodePrintOritention;
import com.rt.printerlibrary.exception.SdkException;
import com.rt.printerlibrary.factory.connect.SerailPortFactory;
import com.rt.printerlibrary.factory.printer.ThermalPrinterFactory;
import com.rt.printerlibrary.observer.PrinterObserver;
import com.rt.printerlibrary.observer.PrinterObserverManager;
import com.rt.printerlibrary.printer.RTPrinter;
import com.rt.printerlibrary.setting.BarcodeSetting;
import com.rt.printerlibrary.setting.BitmapSetting;
import com.rt.printerlibrary.setting.CommonSetting;
import com.rt.printerlibrary.setting.TextSetting;
import com.rt.printerlibrary.utils.PrinterPowerUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

public class DeviceImachine {
	
	/**
	 * Shared instance, created on the first getInstance call.
	 */
	private static DeviceImachine instance=null;
    private RTPrinter rtPrinter = null;
    /**
     * Set by the observer when the connection reports state 1; after that, new jobs print without
     * reconnecting.
     */
    private boolean isInitialized = false;
    private byte []data;
    /**
     * Pending job; the public print methods leave at most one of data and objects non-null.
     */
    private List <Object>objects;
    private PrinterObserver printerObserver = null;
	
	public static DeviceImachine getInstance(){
        if(instance==null){
        	instance=new DeviceImachine();
        }
        return instance;
    } 
	
    private void initAndPrint(Context context) {

    	if(isInitialized) {
    		print();
    		return;
    	}

    	initPrinter(context);
    }
    
    private void initPrinter(Context context) {
        try {
        	
        	final Context con=context;
            // Drops the previous observer and connection before building a new one, so a repeated
            // call before connecting does not leave a second callback that would print the job
            // again.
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
            
            PrinterPowerUtil printerPowerUtil=new PrinterPowerUtil(context);
            // Powers the printer, then waits 200 ms before the port is configured and opened.
            printerPowerUtil.setPrinterPower(true);
            Thread.sleep(200);
            // The observer from an earlier initPrinter call is removed above, so only one connect
            // callback prints the pending job.
            printerObserver = new PrinterObserver() {
                @Override
                public void printerObserverCallback(final PrinterInterface printerInterface, int state) {
                    if (state == 1){
                    	isInitialized = true;
						// Switches the printer to the interface reported by the callback before
						// printing the pending job.
						rtPrinter.setPrinterInterface(printerInterface);
						print();
                    }
                }

                @Override
                public void printerReadMsgCallback(PrinterInterface printerInterface, byte[] bytes) {
                    System.out.println("Read bytes from printer: "+bytes.length);
                }
            };
            PrinterObserverManager.getInstance().add(printerObserver);
        	
    		SerialPortConfigBean serialPortConfigBean=new SerialPortConfigBean().getDefaultConfig();
            // On A50 and AX-A50 models the serial device is /dev/ttyS0; other models keep the
            // library's default file.
            if ("A50".equals(android.os.Build.MODEL)||"AX-A50".equals(android.os.Build.MODEL)) {
            	serialPortConfigBean.setFile(new File("/dev/ttyS0"));
            }

            // The bean's setContext method is looked up by name and invoked with the caller's
            // context.
            Method method = Class.forName(
                    "com.rt.printerlibrary.bean.SerialPortConfigBean").getMethod("setContext", Context.class);
            method.invoke(serialPortConfigBean, con);

            PrinterInterface portInterface= new SerailPortFactory().create();
            portInterface.setConfigObject(serialPortConfigBean);
    		rtPrinter.setPrinterInterface(portInterface);
    		// Only requests the connection; printing happens later in the observer callback.
    		rtPrinter.connect(serialPortConfigBean);
    		
        } catch(Exception e) {
            e.printStackTrace();
        }          
        
    }
      
    private void print(){    
        
    	// An object list takes precedence over raw data, and with neither set nothing is sent.
    	if(objects != null) {
    		printObjects();
    		return;
    	}
    	   
    	if(data != null) {
    		rtPrinter.writeMsgAsync(data);
    		return;
    	}

    }
    
    private void printObjects(){    
    
    	try {
			for (Object object : objects) {
				if (object instanceof Bitmap) {
					printBitmap((Bitmap) object);
					continue;
				} else {
					// Any element that is neither a Bitmap nor a String fails this cast, and the
					// outer catch then ends the loop, skipping the remaining elements. Example:
					// "QR: abc\n" becomes the QR payload "abc".
					if (((String) object).startsWith("QR: ")) {
						printQr(((String)object).substring(4).replace("\n", ""));
						continue;
					} else {
						printText((String)object);
					}
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
    	   
    }
    
    private void printText(String text){
    	
		try {
			Cmd cmd= new EscFactory().create();
			cmd.append(cmd.getHeaderCmd());
			
			TextSetting textSetting = new TextSetting();
			// Each text element is sent as its own job, with a header and default text settings.
			cmd.append(cmd.getTextCmd(textSetting, text));
			
			rtPrinter.writeMsgAsync(cmd.getAppendCmds());
		} catch (Exception e) {
			e.printStackTrace();
		}
    } 
    
    private void printQr(String text){

		try {
			Cmd cmd= new EscFactory().create();
			cmd.append(cmd.getHeaderCmd());
						
			BarcodeSetting barcodeSetting =new BarcodeSetting();
			barcodeSetting.setBarcodeStringPosition(BarcodeStringPosition.BELOW_BARCODE);
			barcodeSetting.setEscBarcodePrintOritention(EscBarcodePrintOritention.Rotate0);
			// QR code is 96 dots high, with width 3 and dot size 5, unrotated, and its text placed
			// below it.
			barcodeSetting.setHeightInDot(96);
			barcodeSetting.setBarcodeWidth(3);
			barcodeSetting.setQrcodeDotSize(5);
			
			try {
				// If the QR command cannot be built, the header alone is still sent.
				cmd.append(cmd.getBarcodeCmd(BarcodeType.QR_CODE, barcodeSetting, text));
			}catch (Exception e) {
				e.printStackTrace();
	        }
			
			rtPrinter.writeMsgAsync(cmd.getAppendCmds());
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    }

    private void printBitmap(Bitmap bitmap){
        	
        Cmd cmd= new EscFactory().create();
        cmd.append(cmd.getHeaderCmd());

        CommonSetting commonSetting=new CommonSetting();
        commonSetting.setAlign(1);
        cmd.append(cmd.getCommonSettingCmd(commonSetting));
        
        BitmapSetting bitmapSetting=new BitmapSetting();
        bitmapSetting.setBmpPrintMode(BmpPrintMode.MODE_SINGLE_COLOR);

        int width = bitmap.getWidth();
        // The width is capped at 72 and the limit is set to 8 times that: a 300-pixel bitmap gives
        // 72 and 576, while a 50-pixel one gives 400.
        width = width>72 ? 72 : width;
        
        bitmapSetting.setBimtapLimitWidth(8 * width);
        
        try {
            cmd.append(cmd.getBitmapCmd(bitmapSetting, bitmap));
        } catch (SdkException e) {
            e.printStackTrace();
        }
        
        // Unlike text and QR, the bitmap is sent with writeMsg instead of writeMsgAsync.
        rtPrinter.writeMsg(cmd.getAppendCmds());
    }
    
    /**
     * Replaces any pending job, even one not yet printed.
     */
    public void printData(Context context, byte[] data) {
    	this.data = data;
    	this.objects = null;
    	initAndPrint(context);
    }

    public void printObjects(Context context, List<Object> objects) {
    	this.objects = objects;
    	this.data = null;
    	initAndPrint(context);
    }
	
}
