/*
 * Finds the directory where a storage card is mounted by looking for its info file, then builds a
 * native context on that path and passes each card operation to static WormAPI calls. init must
 * run first: it stores the Android context that the preference and external-directory lookups use
 * and, only when the info file is found, creates the wormContext that every later call passes on.
 * When no file is found, install writes a dated directory into each external files directory, and
 * init returns a negative code instead. The wrappers copy caller arrays into fixed-size short
 * arrays, call the native function, then copy back the reported entries, capped at each array's
 * capacity.
 */
package com.dravozo.wormapi;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WormAccess {

	/**
	 * Its presence marks a directory as the card's mount point; isInstalled checks for it at each
	 * candidate path.
	 */
	private final String infoFileName			= "WORMINFO.DAT";
	private final String markerDirName			= ".SwissbitWorm";
	private final String emptyDefault			= "";
	
	/**
	 * Set by isInstalled, always with a trailing slash, and handed to WORM_CONTEXT in init.
	 */
	private String 		mountPoint				= emptyDefault;
	/**
	 * Null until init finds the info file; every wrapper below passes it on as is.
	 */
	private WORM_CONTEXT wormContext;
	
    /**
     * The same string names both the preferences file and its single key, which holds the absolute
     * path of the directory that held the info file, stored without a trailing slash.
     */
    private final String prefsName				= "WORMMOUNT";
    private final String prefsKey				= "WORMMOUNT";
    
	private Context 	   context;
	
	String  logTag = "WormAccess : ";

	/* load the native WORM plugin library */
	static {
		Log.d("Static:", "Before loadLibrary");
		// loadLibrary takes the bare name; the runtime maps it to the platform file name, e.g.
		// libwormapiplugin.so on Android.
		Runtime.getRuntime().loadLibrary("wormapiplugin");
		Log.d("Static:", "After loadLibrary");
	}

	/**
	 * Deletes depth first, children before their directory, because File.delete does not remove a
	 * directory that still has entries.
	 */
	private void deleteRecursively(File file)
	{
		if (file.isDirectory())
			{
				File[] files = file.listFiles();
		     	for(File f : files)
		     	{
		     		deleteRecursively(f);
		     	}
			}
			file.delete();
		}

	
	
	/**
	 * Persists the path so a later isInstalled can find the card without scanning; commit writes
	 * synchronously before returning.
	 */
	private void storeMount(File file) {
		
		Log.d(logTag, "storeMount " + file.getAbsolutePath() );

		
        SharedPreferences preferences = context.getSharedPreferences(
                prefsName, Context.MODE_PRIVATE);
        
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(prefsKey,file.getAbsolutePath() );
        editor.commit();
	}

	/**
	 * Returns emptyDefault when no path has been stored, which isInstalled treats as not set.
	 */
	private String readMount() {
		
		Log.d(logTag, "readMount enter" );

        SharedPreferences preferences = context.getSharedPreferences(
                prefsName, Context.MODE_PRIVATE);
        return preferences.getString(prefsKey, emptyDefault);
	}    
	
	
	private File[] getExternalFilesDirectories()
	{
		Log.d(logTag, "Enter getExternalFilesDirectories" );
		Log.d(logTag, "Exit getExternalFilesDirectories" );
		// One entry per storage volume; an entry can be null for a volume that is not available,
		// which is why both callers skip nulls.
		return context.getExternalFilesDirs(null);
	}
	
	
	/**
	 * Returns true on the first hit and sets mountPoint. Only the directory scan calls storeMount,
	 * so a hit at a fixed path or at the stored path writes nothing. The scan looks exactly one
	 * level down: for an external dir D, a file D/X/WORMINFO.DAT gives mountPoint D/X/ and stores
	 * D/X.
	 */
	private boolean isInstalled()
	{
		Log.d(logTag, "Enter isInstalled" );
	
		/*
		 * Check the fixed USB mount points first, then the stored mount point,
		 * then the subdirectories of the external files directories.
		 */
		boolean exists=false;
		File usbStoragePath = new File("/mnt/usb_storage/" + infoFileName);
		File usbCardPath = new File("/storage/usbcard1/" + infoFileName);
		
        
		if (usbStoragePath.exists() && usbStoragePath.isFile()) 
		{
			exists = true;
			mountPoint = "/mnt/usb_storage/";
	        Log.d(logTag, "isInstalled: mountPoint set to:" + mountPoint);
		}
		else if (usbCardPath.exists() && usbCardPath.isFile()) 
		{
			exists = true;
			mountPoint = "/storage/usbcard1/";
	        Log.d(logTag, "isInstalled: mountPoint set to:" + mountPoint);
		}
		else
		{		
			String oldMountPoint = readMount();
			Log.d(logTag, "isInstalled: retrieveMount() found:" + oldMountPoint);
		
				// The stored path has no trailing slash, so a slash is added both to build the
				// file path and to form mountPoint.
				if (!oldMountPoint.equals(""))
				{
					File oldfile = new File(oldMountPoint + "/" + infoFileName);
	
					if (oldfile.exists() && oldfile.isFile()) {
						exists = true;
						mountPoint = oldMountPoint+ "/";
				        Log.d(logTag, "isInstalled: mountPoint set to:" + mountPoint);
					}
				}
				else Log.d(logTag, "isInstalled: oldMountPoint not set");
		
			// Reached when both fixed paths missed and the stored path was empty or no longer
			// holds the info file.
			if ( !exists )
			{ 
				File[] dirs = getExternalFilesDirectories();
	
				for (File f : dirs)
				{
	
					if (f == null) continue;
					Log.d(logTag, f.getAbsolutePath());
	
	
					File[] files = f.listFiles();
	
					for (File inFile : files) {

						Log.d(logTag, inFile.toString());
						if (inFile.isDirectory()) 
						{
							File[] subFiles = inFile.listFiles();
							for (File subFile : subFiles) {
								Log.d(logTag, subFile.getAbsolutePath());
								Log.d(logTag, subFile.getName());
	
								if (subFile.getName().equals(infoFileName))
								{
									Log.d(logTag, "Exit isInstalled returns true and stores preferences" );
	
									exists = true;
	
									// Returning here means the first match, in the order
									// getExternalFilesDirs lists the volumes, wins.
									mountPoint = inFile.getAbsolutePath() + "/";
									storeMount(inFile);
									return exists;
								}
							}
	
	
						}
					}
	
				}
			}		
		}
		
		if (exists)
			 Log.d(logTag, "Exit isInstalled returns true");
		else
			 Log.d(logTag, "Exit isInstalled returns false");

		return exists;
	}
	
	
	/**
	 * Runs two passes over the external files directories. The first deletes every subdirectory in
	 * them, leaving plain files, so dated directories from earlier runs are removed. The second
	 * creates a dated directory holding a marker subdirectory, waits, then deletes only the
	 * marker, leaving the empty dated directory. Returns 1 once any non-null directory is
	 * processed, else 0.
	 */
	private int install()
	{
		Log.d(logTag, "Enter install" );
		File[] dirs = getExternalFilesDirectories();

		/* first clean up */
		for (File dir : dirs)
		{
        	if (dir == null)
        		continue;
        	if (dir != null && dir.isDirectory())
           	 {
				 File[] files = dir.listFiles();
		     	for(File f : files)
		     	{
		     		if (f.isDirectory())
		     		{
		     			deleteRecursively(f);
		     		}
		     	}
           	 }
        }
		
        boolean result = false;
        
    	// The pattern gives fifteen characters, eight date digits, an underscore and six time
    	// digits, so the directory name becomes that string followed by Worm.
    	SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMdd_HHmmss");
    	Date now = new Date();
    	String strDate = sdfDate.format(now);
    	
    	Log.d(logTag, strDate );
    	
    	
    	
		for (File dir : dirs)
        {
    		if (dir == null)
    			continue;
		   	    
            File wormPath = new File(dir.getAbsolutePath() + "/" + strDate + "Worm");
    	    wormPath.mkdir();
    	    File file = new File(dir.getAbsolutePath() + "/" + strDate + "Worm" + "/" + markerDirName);
            
            file.mkdir();
            // SystemClock.sleep blocks the calling thread for the full 5000 ms per directory and
            // does not stop on interrupt, so init can take several seconds here.
            SystemClock.sleep(5000);
            file.delete();
            result = true;
		}
		Log.d(logTag, "Exit install" );

        return result ? 1 : 0;
	}
	
	/**
	 * 
	 * @param context
	 * @return success    0 if successful < 0 otherwise
	 */
    public int init(Context context) {
    	Log.d(logTag, "Enter init" );
    	int success = 0;

    	// Must be stored before isInstalled, since readMount and getExternalFilesDirectories both
    	// read it.
    	this.context = context;

        if (!isInstalled())
        {
        	// install returning 1 maps to -1, logged as needing a reboot; 0 maps to -2, no card.
        	// wormContext stays null in both cases.
        	if ( 1 == install())
        	{
        		success = -1;
        		Log.d(logTag, "Exit init: reboot required");
        	}
        	else
        	{
        		success = -2;
        		Log.d(logTag, "Exit init: no card found");
        	}

        	return success;
        }
        
       
        Log.d(logTag, mountPoint);
        wormContext = new WORM_CONTEXT(mountPoint); 

        Log.d(logTag, "Exit init");
        return success;
    }
    
    
    public String version() {
    	// Takes no context, so it does not depend on init having succeeded.
    	return WormAPI.worm_getVersion();  
    }
    
    public WORM_ERROR exit() {
    	return WormAPI.worm_exit(wormContext);
    }

    /**
     * Reads into a 65535-entry buffer and copies sectors*512 entries, capped at 65535: sectors 127
     * copies 65024 entries, sectors 128 would need 65536 and stops at 65535. The caller's buffer
     * must hold that many.
     */
    public WORM_ERROR DataRead(short buffer[], int offset,int sectors) { 

    	short[] internBuffer = new short[65535];
    	 WORM_ERROR error = WormAPI.worm_DataRead(wormContext, internBuffer, offset, sectors);
    	 
    	 for (int ii=0; ii<sectors*512; ii++)
    	 {
    		 if (ii >= 65535) break;
    		 buffer[ii] = internBuffer[ii];
    	 }
    	return error;
    }

    /**
     * Chooses the native call by bufferSize: up to 512 uses the tiny call, up to 65535 the small
     * one, up to 5242880 the full one. Above that no call is made, WORM_ERROR_UNKNOWN is returned
     * and the 512 capacity is copied back as the response size. Each byte is widened to short with
     * its sign, so (byte)0xFF becomes -1.
     */
    public WORM_ERROR DataTransact(byte[] buffer,int bufferSize, short[] responseBuf, int responseBufSize[] , byte[] key, int keySize) {
   	 WORM_ERROR error = WORM_ERROR.WORM_ERROR_UNKNOWN; 

   	 short[] myResponseBuf = new short[512];
   	 // Capacity told to the native side; it replaces this value with the response length, which is
   	 // then copied to the caller.
   	 int[] myResponseBufSize = { 512};

	 short[] myKey = new short[16];
	 for (int ii=0; key != null && ii<keySize; ii++)
	 {
		 if (ii >= 16) break;
		 myKey[ii] = (short)key[ii];
	 }

   	 // With no key, myKey is passed unfilled and keySize is reported as 16, its length.
   	 if (key == null)
   	 {
   		 keySize = 16;
   	 }

   	 
   	if ( bufferSize <= 512 )
   	{
		 short[] myBuffer = new short[512];
		 for (int ii=0; ii<bufferSize; ii++)
		 {
			 if (ii >= 512) break;
			 myBuffer[ii] = (short)buffer[ii];
		 }
		 error = WormAPI.worm_DataTransactTiny(this.wormContext, myBuffer, bufferSize, myResponseBuf, myResponseBufSize, myKey, keySize);
   	 }
   	 else 
   	 {
   		if (bufferSize <= 65535)
   		{
   			 short[] myBuffer = new short[65535];
   			 for (int ii=0; ii<bufferSize; ii++)
   			 {
   				 if (ii >= 65535) break;
   				 myBuffer[ii] = (short)buffer[ii];
   			 }
   			error = WormAPI.worm_DataTransactSmall(this.wormContext, myBuffer, bufferSize, myResponseBuf, myResponseBufSize, myKey, keySize);
   		}
   		else if (bufferSize <= 5242880)
   		{
   			 short[] myBuffer = new short[5242880];
   			 for (int ii=0; ii<bufferSize; ii++)
   			 {
   				 if (ii >= 5242880) break;
   				 myBuffer[ii] = (short)buffer[ii];
   			 }
   			error = WormAPI.worm_DataTransact(this.wormContext, myBuffer, bufferSize, myResponseBuf, myResponseBufSize, myKey, keySize);
   		}
   	}
    	 
   	 responseBufSize[0] = myResponseBufSize[0];
   	 for (int ii=0; ii<responseBufSize[0]; ii++)
   	 {
   		 if (ii >= 512) break;
   		 responseBuf[ii] = myResponseBuf[ii];
   	 }
   	 
   	 return error;
    }

    /**
     * bufferLength is in and out: its value goes in as the size, the native-reported length
     * replaces it, and at most 512 entries are copied.
     */
    public WORM_ERROR DataReadStatus(short[] buffer, int[] bufferLength) {
    	WORM_ERROR error = WORM_ERROR.WORM_ERROR_NOERROR;


   	 short[] myBuffer = new short[512];
   	 int[] myBufferSize = { bufferLength[0]};


 	error = WormAPI.worm_DataReadStatus(this.wormContext, myBuffer, myBufferSize);

  	 bufferLength[0] = myBufferSize[0];
  	 for (int ii=0; ii<bufferLength[0]; ii++)
  	 {
  		if (ii >= 512) break;
  		 buffer[ii] = myBuffer[ii];
  	 }
  	 
    	return error;
    }
    
    /**
     * Copies at most eight PIN bytes, but pinLength is passed unchanged, even when larger than
     * eight.
     */
    public WORM_ERROR PINLogin(byte[] pin,int pinLength) {
		 short[] myPin = new short[8];
		 for (int ii=0; ii<pinLength; ii++)
		 {
			 if (ii >= 8) break;
			 myPin[ii] = (short)pin[ii];
		 }

    	return WormAPI.worm_PINLogin(this.wormContext, myPin, pinLength);
    }

    public WORM_ERROR PINLogoff() {
    	return WormAPI.worm_PINLogoff(this.wormContext);
    }
    
    /**
     * Both PINs get the same eight-entry cap; their lengths pass through unchanged.
     */
    public WORM_ERROR PINChange(byte[] oldPin, int oldPinLength, byte[] newPin, int newPinLength) 
    {
		 short[] myNewPin = new short[8];
		 short[] myOldPin = new short[8];
		 for (int ii=0; ii<oldPinLength; ii++)
		 {
			 if (ii >= 8) break;
			 myOldPin[ii] = (short)oldPin[ii];
		 }
		 for (int ii=0; ii<newPinLength; ii++)
		 {
			 if (ii >= 8) break;
			 myNewPin[ii] = (short)newPin[ii];
		 }
    	return WormAPI.worm_PINChange(this.wormContext, myOldPin, oldPinLength, myNewPin, newPinLength);
    }

    
    /**
     * Signature and key lengths are in and out. At most 32 signature and 256 key entries are
     * copied, and the logging reads the first eight of each, so both caller arrays need at least
     * eight entries.
     */
    public WORM_ERROR StoreGetECDSASignature(short[] signature,int[] signatureLength, short[] signatureKey,int[] signatureKeyLength)
    {
    	WORM_ERROR error = WORM_ERROR.WORM_ERROR_NOERROR;

   	 short[] mySignature = new short[32];
   	 short[] mySignatureKey = new short[256];
   	 
   	 int[] mySignatureLength = { signatureLength[0]};
   	 int[] mySignatureKeyLength = { signatureKeyLength[0]};


 	error = WormAPI.worm_StoreGetECDSASignature(this.wormContext, mySignature, mySignatureLength, mySignatureKey, mySignatureKeyLength);

	 signatureLength[0] = mySignatureLength[0];
	 signatureKeyLength[0] = mySignatureKeyLength[0];
	 
 	 for (int ii=0; ii<signatureLength[0]; ii++)
  	 {
  		 if (ii >= 32) break;
  		 signature[ii] = mySignature[ii];
  	 }
 	 
 	Log.d(logTag,signature[0] + " " + signature[1] + " " + signature[2] + " " + signature[3] + " " + signature[4] + " " + signature[5] + " " + signature[6] + " " + signature[7] );

 	 for (int ii=0; ii<signatureKeyLength[0]; ii++)
  	 {
  		 if (ii >= 256) break;
  		 signatureKey[ii] = mySignatureKey[ii];
  	 }
 	Log.d(logTag,signatureKey[0] + " " + signatureKey[1] + " " + signatureKey[2] + " " + signatureKey[3] + " " + signatureKey[4] + " " + signatureKey[5] + " " + signatureKey[6] + " " + signatureKey[7] );
 
    	return error;
    }

    /**
     * Copies at most 139 key entries back; the caller's length goes in and comes back as the
     * native-reported length.
     */
    public WORM_ERROR StoreGetECDSASignatureKey(short[] signatureKey, int[] signatureKeyLength)
    {
    	WORM_ERROR error = WORM_ERROR.WORM_ERROR_NOERROR;

 	 short[] myKey = new short[139];
 	 
 	 
 	 int[] myKeyLength = { signatureKeyLength[0]};


	error = WormAPI.worm_StoreGetECDSASignatureKey(this.wormContext, myKey, myKeyLength);

 	 signatureKeyLength[0] = myKeyLength[0];
 	 for (int ii=0; ii<signatureKeyLength[0]; ii++)
  	 {
  		if (ii >= 139) break;
  		 signatureKey[ii] = myKey[ii];
  	 }
 	 
    	return error;

    }

    public WORM_ERROR StoreGetSignatureParameters(int[] parameters)
    {
    	WORM_ERROR error = WORM_ERROR.WORM_ERROR_WRONG_LENGTH;


 	int[] lastAccessedSector = { 0 };
 	int[] signedUntil = { 0 };
 	int[] signatureUpdateCounter = { 0 };

 	// Any other length skips the native call and returns WORM_ERROR_WRONG_LENGTH, leaving
 	// parameters untouched. On a call, the order is last accessed sector, signed until, update
 	// counter.
 	if ( 3 == parameters.length )
 	{	
 	 error = WormAPI.worm_StoreGetSignatureParameters(this.wormContext, lastAccessedSector, signedUntil, signatureUpdateCounter);

 	 parameters[0] = lastAccessedSector[0];
 	 parameters[1] = signedUntil[0];
 	 parameters[2] = signatureUpdateCounter[0];
 	}
    	return error;

    }
    
    public WORM_ERROR PolicyFuse()
    {
       	return WormAPI.worm_PolicyFuse(this.wormContext);
    }
    
    public WORM_ERROR PolicyDeleteAllPolicies(boolean deleteBackup)
    {
       	return WormAPI.worm_PolicyDeleteAllPolicies(this.wormContext, deleteBackup);
    }
    
    /**
     * Copies at most 512 key bytes, widened to short; keySize passes through unchanged.
     */
    public WORM_ERROR PolicyEnableCBCMacKey(WORM_SYMKEY_TYPE keyId, byte[] key,int keySize,boolean enable,boolean ecdsa)
    {
    	WORM_ERROR error = WORM_ERROR.WORM_ERROR_NOERROR;

    	short[] myKey = new short[512];

  	 for (int ii=0; ii<keySize; ii++)
  	 {
  		 if (ii >= 512) break;
  		myKey[ii] = (short)key[ii];
  	 }
  	 
    	return WormAPI.worm_PolicyEnableCBCMacKey(this.wormContext, keyId, myKey, keySize, enable, ecdsa);
    }
    
    
    /**
     * Key and data each have 512 entries of capacity; the reported sizes cap the copies, and all
     * three outputs are overwritten after the call.
     */
    public WORM_ERROR PolicyGetEncryptionActivationKey(int[] keyId, short[] key,int[] keySize, short[] data,int[] dataSize)
    {
    	WORM_ERROR error = WORM_ERROR.WORM_ERROR_NOERROR;

    	short[] myKey = new short[512];
   	    short[] myData = new short[512];
    	
    	int[] myDataSize = {512};
    	int[] myKeySize = { 512};
   	 	int[] myKeyId = {0};


   	error = WormAPI.worm_PolicyGetEncryptionActivationKey(this.wormContext, myKeyId, myKey, myKeySize, myData, myDataSize);

   	 for (int ii=0; ii<myKeySize[0]; ii++)
  	 {
   		 if (ii >= 512) break;
   		 key[ii] = myKey[ii];
  	 }

   	 for (int ii=0; ii<myDataSize[0]; ii++)
  	 {
   		 if (ii >= 512) break;
   		 data[ii] = myData[ii];
  	 }
   	 dataSize[0] =  myDataSize[0];
   	 keySize[0] =  myKeySize[0];
   	 keyId[0]	=  myKeyId[0];
   	 
   return error;
  }

}
