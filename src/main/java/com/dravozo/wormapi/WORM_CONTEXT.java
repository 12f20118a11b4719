/*
 * Exposes a native context structure, created from a path string, through WormAPIJNI get/set calls
 * that each pass this object's address. Scalar fields travel as long values and the mount point as
 * a String. File fields travel as SWIGTYPE_p_FILE_HANDLE addresses, with null sent as 0. The path
 * constructor allocates a context this object owns, and delete or finalize frees it once.
 */
package com.dravozo.wormapi;

public class WORM_CONTEXT {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;
  
  protected WORM_CONTEXT(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  /**
   * Returns 0 for null, so native calls receive a null context.
   */
  protected static long getCPtr(WORM_CONTEXT obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  @Override
  protected void finalize() {
    delete();
  }
  
  /**
   * Ownership is cleared before the native free and the address is zeroed, so a later call or
   * finalization does nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        WormAPIJNI.delete_WORM_CONTEXT(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
  
  public void setMountPoint(String value) {
    WormAPIJNI.WORM_CONTEXT_mountPoint_set(swigCPtr, this, value);
  }
  
  public String getMountPoint() {
    return WormAPIJNI.WORM_CONTEXT_mountPoint_get(swigCPtr, this);
  }
  
  public void setFileInfo(SWIGTYPE_p_FILE_HANDLE value) {
    WormAPIJNI.WORM_CONTEXT_fileInfo_set(swigCPtr, this, SWIGTYPE_p_FILE_HANDLE.getCPtr(value));
  }
  
  public SWIGTYPE_p_FILE_HANDLE getFileInfo() {
    // Unlike getFileStorArray, this never returns null: an address of 0 still yields a wrapper.
    // The true flag has no effect because the wrapper ignores it.
    return new SWIGTYPE_p_FILE_HANDLE(WormAPIJNI.WORM_CONTEXT_fileInfo_get(swigCPtr, this), true);
  }
  
  public void setFileComm(SWIGTYPE_p_FILE_HANDLE value) {
    WormAPIJNI.WORM_CONTEXT_fileComm_set(swigCPtr, this, SWIGTYPE_p_FILE_HANDLE.getCPtr(value));
  }
  
  public SWIGTYPE_p_FILE_HANDLE getFileComm() {
    return new SWIGTYPE_p_FILE_HANDLE(WormAPIJNI.WORM_CONTEXT_fileComm_get(swigCPtr, this), true);
  }
  
  public void setFileStor(SWIGTYPE_p_FILE_HANDLE value) {
    WormAPIJNI.WORM_CONTEXT_fileStor_set(swigCPtr, this, SWIGTYPE_p_FILE_HANDLE.getCPtr(value));
  }
  
  public SWIGTYPE_p_FILE_HANDLE getFileStor() {
    return new SWIGTYPE_p_FILE_HANDLE(WormAPIJNI.WORM_CONTEXT_fileStor_get(swigCPtr, this), true);
  }
  
  public void setFileStorArray(SWIGTYPE_p_FILE_HANDLE value) {
    WormAPIJNI.WORM_CONTEXT_fileStorArray_set(swigCPtr, this, SWIGTYPE_p_FILE_HANDLE.getCPtr(value));
  }
  
  /**
   * Returns null when the field's native address is 0. The wrapper does not own what it points to.
   */
  public SWIGTYPE_p_FILE_HANDLE getFileStorArray() {
    long cPtr = WormAPIJNI.WORM_CONTEXT_fileStorArray_get(swigCPtr, this);
    return (cPtr == 0) ? null : new SWIGTYPE_p_FILE_HANDLE(cPtr, false);
  }
  
  public void setNumWormStorFiles(long value) {
    WormAPIJNI.WORM_CONTEXT_numWormStorFiles_set(swigCPtr, this, value);
  }
  
  public long getNumWormStorFiles() {
    return WormAPIJNI.WORM_CONTEXT_numWormStorFiles_get(swigCPtr, this);
  }
  
  public void setLastHeaderBlockIndex(long value) {
    WormAPIJNI.WORM_CONTEXT_lastHeaderBlockIndex_set(swigCPtr, this, value);
  }
  
  public long getLastHeaderBlockIndex() {
    return WormAPIJNI.WORM_CONTEXT_lastHeaderBlockIndex_get(swigCPtr, this);
  }
  
  public void setLastHeaderBlockIndexBeforeTransact(long value) {
    WormAPIJNI.WORM_CONTEXT_lastHeaderBlockIndexBeforeTransact_set(swigCPtr, this, value);
  }
  
  public long getLastHeaderBlockIndexBeforeTransact() {
    return WormAPIJNI.WORM_CONTEXT_lastHeaderBlockIndexBeforeTransact_get(swigCPtr, this);
  }
  
  public void setNumberOfPayloadBytes(long value) {
    WormAPIJNI.WORM_CONTEXT_numberOfPayloadBytes_set(swigCPtr, this, value);
  }
  
  public long getNumberOfPayloadBytes() {
    return WormAPIJNI.WORM_CONTEXT_numberOfPayloadBytes_get(swigCPtr, this);
  }
  
  /**
   * Allocates the native context from path through new_WORM_CONTEXT and marks it owned, so delete
   * releases it.
   */
  public WORM_CONTEXT(String path) {
    this(WormAPIJNI.new_WORM_CONTEXT(path), true);
  }
  
}
