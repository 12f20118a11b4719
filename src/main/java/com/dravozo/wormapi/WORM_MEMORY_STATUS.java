/*
 * Java wrapper around a native WORM memory-status record, reached only through the static JNI
 * methods of WormAPIJNI. Each instance holds a native address plus an ownership flag. The public
 * constructor allocates a fresh record and owns it, while the protected one adopts an address it
 * is given. Every getter and setter forwards that address to a field-specific native call. delete,
 * which finalize also runs, releases the record at most once and only when this wrapper owns it.
 */
package com.dravozo.wormapi;

public class WORM_MEMORY_STATUS {
  /**
   * Address of the native record. It is 0 when a null address was adopted or after delete has run.
   */
  private transient long nativePtr;
  /**
   * True only when this wrapper must free the native record. The public constructor sets it, and
   * code that adopts an address owned elsewhere passes false.
   */
  protected transient boolean swigCMemOwn;

  protected WORM_MEMORY_STATUS(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    nativePtr = cPtr;
  }

  /**
   * Gives the raw address for native calls and turns a null wrapper into 0, so callers need no
   * null check of their own.
   */
  protected static long getCPtr(WORM_MEMORY_STATUS obj) {
    return (obj == null) ? 0 : obj.nativePtr;
  }

  /**
   * Backstop for wrappers that were never deleted explicitly. It runs only when the garbage
   * collector gets to it, so code that owns a record should call delete itself.
   */
  protected void finalize() {
    delete();
  }

  /**
   * Synchronized so an explicit call and the finalizer cannot both free the record. The owned flag
   * is cleared before the native free and the address is zeroed afterwards. A second call
   * therefore finds 0 and does nothing, and a wrapper that does not own its record only forgets
   * the address.
   */
  public synchronized void delete() {
    if (nativePtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        WormAPIJNI.delete_WORM_MEMORY_STATUS(nativePtr);
      }
      nativePtr = 0;
    }
  }

  /**
   * Every setter here passes the address held by its argument. A null argument goes through
   * getCPtr and is sent as 0.
   */
  public void setWormMode(SWIGTYPE_p_BYTE wormMode) {
    WormAPIJNI.WORM_MEMORY_STATUS_wormMode_set(nativePtr, this, SWIGTYPE_p_BYTE.getCPtr(wormMode));
  }

  public SWIGTYPE_p_BYTE getWormMode() {
    // Every getter here returns null when the native side gives back 0. Otherwise it wraps the
    // address in a new byte wrapper built with ownership false.
    long cPtr = WormAPIJNI.WORM_MEMORY_STATUS_wormMode_get(nativePtr, this);
    return (cPtr == 0) ? null : new SWIGTYPE_p_BYTE(cPtr, false);
  }

  public void setUniqueCardID(SWIGTYPE_p_BYTE uniqueCardID) {
    WormAPIJNI.WORM_MEMORY_STATUS_uniqueCardID_set(nativePtr, this, SWIGTYPE_p_BYTE.getCPtr(uniqueCardID));
  }

  public SWIGTYPE_p_BYTE getUniqueCardID() {
    long cPtr = WormAPIJNI.WORM_MEMORY_STATUS_uniqueCardID_get(nativePtr, this);
    return (cPtr == 0) ? null : new SWIGTYPE_p_BYTE(cPtr, false);
  }

  public void setWormSize(SWIGTYPE_p_BYTE wormSize) {
    WormAPIJNI.WORM_MEMORY_STATUS_wormSize_set(nativePtr, this, SWIGTYPE_p_BYTE.getCPtr(wormSize));
  }

  public SWIGTYPE_p_BYTE getWormSize() {
    long cPtr = WormAPIJNI.WORM_MEMORY_STATUS_wormSize_get(nativePtr, this);
    return (cPtr == 0) ? null : new SWIGTYPE_p_BYTE(cPtr, false);
  }

  public void setNextWrite(SWIGTYPE_p_BYTE nextWrite) {
    WormAPIJNI.WORM_MEMORY_STATUS_nextWrite_set(nativePtr, this, SWIGTYPE_p_BYTE.getCPtr(nextWrite));
  }

  public SWIGTYPE_p_BYTE getNextWrite() {
    long cPtr = WormAPIJNI.WORM_MEMORY_STATUS_nextWrite_get(nativePtr, this);
    return (cPtr == 0) ? null : new SWIGTYPE_p_BYTE(cPtr, false);
  }

  public void setSecurity(SWIGTYPE_p_BYTE security) {
    WormAPIJNI.WORM_MEMORY_STATUS_security_set(nativePtr, this, SWIGTYPE_p_BYTE.getCPtr(security));
  }

  public SWIGTYPE_p_BYTE getSecurity() {
    long cPtr = WormAPIJNI.WORM_MEMORY_STATUS_security_get(nativePtr, this);
    return (cPtr == 0) ? null : new SWIGTYPE_p_BYTE(cPtr, false);
  }

  public void setHas32bitPayload(SWIGTYPE_p_BYTE has32bitPayload) {
    WormAPIJNI.WORM_MEMORY_STATUS_has32bitPayload_set(nativePtr, this, SWIGTYPE_p_BYTE.getCPtr(has32bitPayload));
  }

  public SWIGTYPE_p_BYTE getHas32bitPayload() {
    long cPtr = WormAPIJNI.WORM_MEMORY_STATUS_has32bitPayload_get(nativePtr, this);
    return (cPtr == 0) ? null : new SWIGTYPE_p_BYTE(cPtr, false);
  }

  public void setIsTransactionPending(SWIGTYPE_p_BYTE isTransactionPending) {
    WormAPIJNI.WORM_MEMORY_STATUS_isTransactionPending_set(nativePtr, this, SWIGTYPE_p_BYTE.getCPtr(isTransactionPending));
  }

  public SWIGTYPE_p_BYTE getIsTransactionPending() {
    long cPtr = WormAPIJNI.WORM_MEMORY_STATUS_isTransactionPending_get(nativePtr, this);
    return (cPtr == 0) ? null : new SWIGTYPE_p_BYTE(cPtr, false);
  }

  public void setRfu1(SWIGTYPE_p_BYTE rfu1) {
    WormAPIJNI.WORM_MEMORY_STATUS_rfu1_set(nativePtr, this, SWIGTYPE_p_BYTE.getCPtr(rfu1));
  }

  public SWIGTYPE_p_BYTE getRfu1() {
    long cPtr = WormAPIJNI.WORM_MEMORY_STATUS_rfu1_get(nativePtr, this);
    return (cPtr == 0) ? null : new SWIGTYPE_p_BYTE(cPtr, false);
  }

  public void setNumReadableBlocks(SWIGTYPE_p_BYTE numReadableBlocks) {
    WormAPIJNI.WORM_MEMORY_STATUS_numReadableBlocks_set(nativePtr, this, SWIGTYPE_p_BYTE.getCPtr(numReadableBlocks));
  }

  public SWIGTYPE_p_BYTE getNumReadableBlocks() {
    long cPtr = WormAPIJNI.WORM_MEMORY_STATUS_numReadableBlocks_get(nativePtr, this);
    return (cPtr == 0) ? null : new SWIGTYPE_p_BYTE(cPtr, false);
  }

  public void setFirmwareVersion(SWIGTYPE_p_BYTE firmwareVersion) {
    WormAPIJNI.WORM_MEMORY_STATUS_firmwareVersion_set(nativePtr, this, SWIGTYPE_p_BYTE.getCPtr(firmwareVersion));
  }

  public SWIGTYPE_p_BYTE getFirmwareVersion() {
    long cPtr = WormAPIJNI.WORM_MEMORY_STATUS_firmwareVersion_get(nativePtr, this);
    return (cPtr == 0) ? null : new SWIGTYPE_p_BYTE(cPtr, false);
  }

  public void setCardState(CARDSTATE cardState) {
    // Unlike the byte fields, the card state is passed both as its address and as the wrapper
    // object itself.
    WormAPIJNI.WORM_MEMORY_STATUS_cardState_set(nativePtr, this, CARDSTATE.getCPtr(cardState), cardState);
  }

  public CARDSTATE getCardState() {
    long cPtr = WormAPIJNI.WORM_MEMORY_STATUS_cardState_get(nativePtr, this);
    // A 0 address comes back as null. Any other address becomes a CARDSTATE wrapper created
    // without ownership, like the byte fields.
    return (cPtr == 0) ? null : new CARDSTATE(cPtr, false);
  }

  public void setRfu2(SWIGTYPE_p_BYTE rfu2) {
    WormAPIJNI.WORM_MEMORY_STATUS_rfu2_set(nativePtr, this, SWIGTYPE_p_BYTE.getCPtr(rfu2));
  }

  public SWIGTYPE_p_BYTE getRfu2() {
    long cPtr = WormAPIJNI.WORM_MEMORY_STATUS_rfu2_get(nativePtr, this);
    return (cPtr == 0) ? null : new SWIGTYPE_p_BYTE(cPtr, false);
  }

  public void setHeaderBlockIndex(SWIGTYPE_p_BYTE headerBlockIndex) {
    WormAPIJNI.WORM_MEMORY_STATUS_headerBlockIndex_set(nativePtr, this, SWIGTYPE_p_BYTE.getCPtr(headerBlockIndex));
  }

  public SWIGTYPE_p_BYTE getHeaderBlockIndex() {
    long cPtr = WormAPIJNI.WORM_MEMORY_STATUS_headerBlockIndex_get(nativePtr, this);
    return (cPtr == 0) ? null : new SWIGTYPE_p_BYTE(cPtr, false);
  }

  public void setLengthOfResponse(SWIGTYPE_p_BYTE lengthOfResponse) {
    WormAPIJNI.WORM_MEMORY_STATUS_lengthOfResponse_set(nativePtr, this, SWIGTYPE_p_BYTE.getCPtr(lengthOfResponse));
  }

  public SWIGTYPE_p_BYTE getLengthOfResponse() {
    long cPtr = WormAPIJNI.WORM_MEMORY_STATUS_lengthOfResponse_get(nativePtr, this);
    return (cPtr == 0) ? null : new SWIGTYPE_p_BYTE(cPtr, false);
  }

  public void setResponse(SWIGTYPE_p_BYTE response) {
    WormAPIJNI.WORM_MEMORY_STATUS_response_set(nativePtr, this, SWIGTYPE_p_BYTE.getCPtr(response));
  }

  public SWIGTYPE_p_BYTE getResponse() {
    long cPtr = WormAPIJNI.WORM_MEMORY_STATUS_response_get(nativePtr, this);
    return (cPtr == 0) ? null : new SWIGTYPE_p_BYTE(cPtr, false);
  }

  public void setFill(SWIGTYPE_p_BYTE fill) {
    WormAPIJNI.WORM_MEMORY_STATUS_fill_set(nativePtr, this, SWIGTYPE_p_BYTE.getCPtr(fill));
  }

  public SWIGTYPE_p_BYTE getFill() {
    long cPtr = WormAPIJNI.WORM_MEMORY_STATUS_fill_get(nativePtr, this);
    return (cPtr == 0) ? null : new SWIGTYPE_p_BYTE(cPtr, false);
  }

  /**
   * Allocates a fresh native record and takes ownership of it, so delete or finalize will free it.
   */
  public WORM_MEMORY_STATUS() {
    this(WormAPIJNI.new_WORM_MEMORY_STATUS(), true);
  }

}
