/*
 * Java wrapper around a native transaction-result record with write index, result code, length and
 * payload fields. Each field is reached through WormAPIJNI getters and setters keyed by the stored
 * address. The public constructor allocates and owns a new record. delete, which finalize also
 * runs, frees the record at most once when owned and then zeroes the address.
 */
package com.dravozo.wormapi;

public class WORM_TRANSACT_RESULT {
  private transient long nativePtr;
  protected transient boolean swigCMemOwn;

  protected WORM_TRANSACT_RESULT(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    nativePtr = cPtr;
  }

  protected static long getCPtr(WORM_TRANSACT_RESULT obj) {
    return (obj == null) ? 0 : obj.nativePtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Synchronized. The owned flag is cleared before the native free and the address is zeroed after
   * it, so repeat calls, including the finalizer's, do nothing more.
   */
  public synchronized void delete() {
    if (nativePtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        WormAPIJNI.delete_WORM_TRANSACT_RESULT(nativePtr);
      }
      nativePtr = 0;
    }
  }

  public void setWriteIndex(SWIGTYPE_p_BYTE writeIndex) {
    WormAPIJNI.WORM_TRANSACT_RESULT_writeIndex_set(nativePtr, this, SWIGTYPE_p_BYTE.getCPtr(writeIndex));
  }

  public SWIGTYPE_p_BYTE getWriteIndex() {
    // A 0 address from the native side becomes null. Any other address is wrapped in a byte
    // wrapper built with ownership false.
    long cPtr = WormAPIJNI.WORM_TRANSACT_RESULT_writeIndex_get(nativePtr, this);
    return (cPtr == 0) ? null : new SWIGTYPE_p_BYTE(cPtr, false);
  }

  public void setResultCode(SWIGTYPE_p_BYTE resultCode) {
    WormAPIJNI.WORM_TRANSACT_RESULT_resultCode_set(nativePtr, this, SWIGTYPE_p_BYTE.getCPtr(resultCode));
  }

  public SWIGTYPE_p_BYTE getResultCode() {
    long cPtr = WormAPIJNI.WORM_TRANSACT_RESULT_resultCode_get(nativePtr, this);
    return (cPtr == 0) ? null : new SWIGTYPE_p_BYTE(cPtr, false);
  }

  public void setLength(SWIGTYPE_p_BYTE length) {
    WormAPIJNI.WORM_TRANSACT_RESULT_length_set(nativePtr, this, SWIGTYPE_p_BYTE.getCPtr(length));
  }

  public SWIGTYPE_p_BYTE getLength() {
    long cPtr = WormAPIJNI.WORM_TRANSACT_RESULT_length_get(nativePtr, this);
    return (cPtr == 0) ? null : new SWIGTYPE_p_BYTE(cPtr, false);
  }

  /**
   * A null payload is sent to the native setter as address 0, through getCPtr.
   */
  public void setPayload(SWIGTYPE_p_BYTE payload) {
    WormAPIJNI.WORM_TRANSACT_RESULT_payload_set(nativePtr, this, SWIGTYPE_p_BYTE.getCPtr(payload));
  }

  public SWIGTYPE_p_BYTE getPayload() {
    long cPtr = WormAPIJNI.WORM_TRANSACT_RESULT_payload_get(nativePtr, this);
    return (cPtr == 0) ? null : new SWIGTYPE_p_BYTE(cPtr, false);
  }

  public WORM_TRANSACT_RESULT() {
    this(WormAPIJNI.new_WORM_TRANSACT_RESULT(), true);
  }

}
