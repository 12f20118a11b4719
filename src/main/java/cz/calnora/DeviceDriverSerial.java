/*
 * Opens a serial device at 38400 baud and exchanges raw bytes with it for the DeviceDriver base.
 * init opens the port and starts a reader thread that copies incoming bytes into a shared
 * 1024-byte buffer under the object's monitor. recvData polls that buffer through getData, which
 * hands over everything collected so far and resets the count. initNoThread opens the port without
 * the reader, so incoming bytes are read only by recvData2 straight from the input stream.
 * setDeviceName must be called before either init method, and stop ends the reader loop and closes
 * the streams and port.
 */
package cz.calnora;

import android.com.portablepowerbankctrldemo.SerialPort;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import sk.meldelor.ekasa.chdu.DeviceDriver;

public class DeviceDriverSerial extends DeviceDriver {
	
	private String deviceName;
	
    private SerialPort serialPort;
	private OutputStream os;
	private InputStream is;
	

    private Thread readSerialDataThread;
    /**
     * Loop flag for the reader thread; stop clears it so the loop ends at its next check.
     */
    private boolean shouldRun = true;
    private byte[] buffer = new byte[1024];
    /**
     * Number of bytes in buffer not yet taken by getData, from 0 to buffer.length, guarded by this
     * object's monitor.
     */
    private int len=0;
    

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
            // Any failure here, such as a missing device or a null deviceName, is swallowed and
            // init returns false.
            serialPort = new SerialPort(new File(deviceName), 38400, 0);
            os = serialPort.getOutputStream();
    		is = serialPort.getInputStream();
            // The reader starts only after both streams are assigned, because its loop reads from
            // is.
            startThread();
            ret=true;
        } catch (Exception e) {
        }
        return ret;
    }
    
    public boolean initNoThread() {
    	boolean ret=false;
        try {
            serialPort = new SerialPort(new File(deviceName), 38400, 0);
            os = serialPort.getOutputStream();
    		is = serialPort.getInputStream();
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
			// Also reached when os is null because no init method succeeded.
			return -1;
		}
        return cmd.length;
    }

    @Override
    public int recvData(byte[] readBuffer) {
    	int res=0;
    	try {
        // Polls up to 500 times with 1 ms sleeps and returns 0 if nothing arrived. readBuffer must
        // hold up to 1024 bytes, or the copy in getData fails and -1 is returned.
        for(int i=0; i<500; i++)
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

    public int recvData2(byte[] readBuffer) {
        int size=0;
		try {
			// Blocking read straight from the port; it returns -1 at end of stream as well as on
			// an exception.
			size = is.read(readBuffer);
		} catch (Exception e) {
			return -1;
		}
        return size;
    }

    @Override
    public void stop() {
        if(serialPort != null) {
            try {
                shouldRun = false;
				os.close();
				is.close();
                serialPort.close();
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
        	    		byte[] buffer = new byte[1024];
        	    		int room;
        	    		synchronized (DeviceDriverSerial.this) {
        	    			// Only the reader adds to len and getData only resets it, so the room
        	    			// measured here can only grow before the copy below.
        	    			room = DeviceDriverSerial.this.buffer.length - len;
        	    		}
        	    		// Buffer full: wait for recvData to drain it rather than read more.
        	    		if (room == 0) {
        	    			Thread.sleep(1);
        	    			continue;
        	    		}
                    	size = is.read(buffer, 0, room);
        	    		if (size > 0) {
        	    			// Appends after the bytes not yet collected. The read is limited to
        	    			// the free space, so len never runs past the shared buffer.
        	    			synchronized (DeviceDriverSerial.this) {
        	    				System.arraycopy(buffer, 0, DeviceDriverSerial.this.buffer, len, size);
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
     * Hands over every collected byte at once: after appends of 10 and 6 bytes, len is 16, all 16
     * are copied and len returns to 0.
     */
    private int getData(byte[] data) {
        int ret=0;
        synchronized (this) {
    	 if(len>0) {
    		 System.arraycopy(buffer, 0, data, 0, len);
    		 ret=len;
    		 len=0;
    	 }
        }
    	 return ret;
    }

	/**
	 * Logs size, hex and printable characters: byte 0x41 gives "41 " and "A ", byte 0x0A gives "0A
	 * " and ". ".
	 */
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
		
		String txt=String.format("%4dB : ", size);
		System.out.println(type+txt+sh.toString());
	}

}
