/*
 * Drives the same 38400-baud serial link as DeviceDriserial but also switches the device's power
 * through a sysfs node. init opens the port, starts a reader thread that fills a shared 1024-byte
 * buffer, then turns the power on. recvData polls that buffer through the synchronized getData,
 * which hands over all collected bytes and resets the count. stop clears the loop flag, sends a
 * fixed byte string through sendData and closes the port. powerEnable writes "1" or "0" to one of
 * two candidate nodes and reads the value back to confirm it.
 */
package cz.calnora;

import android.com.portablepowerbankctrldemo.SerialPort;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import sk.meldelor.ekasa.chdu.DeviceDriver;

public class DeviceDriverSerialTc extends DeviceDriver {
	
	private String deviceName;
	
    private SerialPort serialPort;
	private OutputStream os;
	private InputStream is;
	

    private Thread readSerialDataThread;
    private boolean shouldRun = true;
    private byte[] buffer = new byte[1024];
    private int len=0;
    
	/**
	 * Alternative power-control paths; PWRCTRL2 is tried only when writing to PWRCTRL1 fails.
	 */
	private static final String PWRCTRL1 = "/sys/devices/ir_scan/vm1400_power";
	private static final String PWRCTRL2 = "/sys/devices/platform/ir_scan/vm1400_power";
	
	/**
	 * @param deviceName the deviceName to set
	 */
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

    @Override
    public boolean init() {
    	boolean ret=false;
        try {
            serialPort = new SerialPort(new File(deviceName), 38400, 0);
            os = serialPort.getOutputStream();
    		is = serialPort.getInputStream();
            startThread();
            // The result of powerEnable is ignored, so init returns true once the port and thread
            // are up even if neither node is writable.
            powerEnable(true);
            ret=true;
        } catch (Exception e) {
        }
        return ret;
    }
    

    @Override
    public int sendData(byte[] cmd) {
    	try {
			os.write(cmd);
	        os.flush();
		} catch (Exception e) {
			return -1;
		}
        return cmd.length;
    }

    @Override
    public int recvData(byte[] readBuffer) {
    	int res=0;
    	try {
        // Up to 200 polls with 1 ms sleeps; 0 means nothing arrived.
        for(int i=0; i<200; i++)
        {
        	res=getData(readBuffer);
        	if(res>0) break;
        	Thread.sleep(1);
        }
    	} catch (Exception e) {
    		return -1;
		}
        return res;
    }

    @Override
    public void stop() {
        if(serialPort != null) {
            try {
                shouldRun = false;
				// The fixed bytes are sent before the port is closed. A send failure only makes
				// sendData return -1, which is ignored here.
				this.sendData("TRvvYYYY".getBytes());
				serialPort.seriaPortClose();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    private void startThread() {
        shouldRun = true;
        readSerialDataThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (shouldRun) {
                    try {
                        int size=0;
        	    		// A local array that shadows the shared field; reads land here first and
        	    		// are copied in under the lock.
        	    		byte[] buffer = new byte[1024];
        	    		int room;
        	    		synchronized (DeviceDriverSerialTc.this) {
        	    			room = DeviceDriverSerialTc.this.buffer.length - len;
        	    		}
        	    		// When the shared buffer is full, wait until recvData drains it.
        	    		if (room == 0) {
        	    			Thread.sleep(1);
        	    			continue;
        	    		}
                    	size = is.read(buffer, 0, room);
        	    		if (size > 0) {
        	    			// Reads at most the free space left in buffer, so unread bytes wait
        	    			// in the port until recvData drains buffer.
        	    			synchronized (DeviceDriverSerialTc.this) {
        	    				System.arraycopy(buffer, 0, DeviceDriverSerialTc.this.buffer, len, size);
        	 				    len+=size;
        	    			}
        	 			}
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
                System.out.println("Thread readSerialDataThread konci...");
            }
        });
        readSerialDataThread.start();
    }


    /**
     * Synchronized on the same monitor the reader thread locks, so len and buffer are never
     * changed mid-copy.
     */
    private synchronized int getData(byte[] data) {
        int ret=0;
    	 if(len>0) {
    		 System.arraycopy(buffer, 0, data, 0, len);
    		 ret=len;
    		 len=0;
    	 }
    	 return ret;
    }

	private void dumpData(String type, byte[] data, int size) {
		StringBuffer sh=new StringBuffer();
		for(int n=0; n<size; n++)
		{
			byte c=data[n];
			sh.append(String.format("%02X ", c));
		}
		sh.append(": ");
		for(int n=0; n<size; n++)
		{
			int c=data[n] & 0xFF;
			if(c>=0x20) sh.append(String.format("%c ", (char)c));
			else sh.append(String.format(". "));
		}
		
		// Same dump as hex then printable characters, with the size written as "%4d Bytes : ".
		String txt=String.format("%4d Bytes : ", size);
		System.out.println(type+txt+sh.toString());
	}

	/**
	 * Returns true only if the value read back equals the value written. Example: enable with
	 * PWRCTRL1 unwritable (-1) and PWRCTRL2 written and reading "1" gives true. If PWRCTRL1
	 * accepts the write but reads back something else, the result is false and PWRCTRL2 is not
	 * tried.
	 */
	public boolean powerEnable(boolean enable) {
		synchronized (this) {
			if (enable) {
				if (writeIONode("1", PWRCTRL1) == 0) {
					return "1".equals(readIONode(PWRCTRL1));
				} else if (writeIONode("1", PWRCTRL2) == 0) {
					return "1".equals(readIONode(PWRCTRL2));
				}
			} else if (writeIONode("0", PWRCTRL1) == 0) {
				return "0".equals(readIONode(PWRCTRL1));
			} else if (writeIONode("0", PWRCTRL2) == 0) {
				return "0".equals(readIONode(PWRCTRL2));
			}
			return false;
		}
	}

	/**
	 * Returns the first line of the file, or null if it cannot be opened or is empty.
	 */
	public static String readIONode(String path) {
		BufferedReader reader = null;
		String result = null;
		try {
			reader = new BufferedReader(new FileReader(path));
			result = reader.readLine();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		System.out.println("read from ioPort" + path + " result:" + result);
		return result;
	}

	/**
	 * Returns 0 once the value is written and flushed, and -1 on an IOException. The writer is
	 * closed in finally either way.
	 */
	public static int writeIONode(String value, String path) {
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new FileWriter(path));
			writer.write(value);
			writer.flush();
			return 0;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return -1;
	}

}
