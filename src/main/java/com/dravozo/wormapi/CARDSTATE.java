/*
 * Exposes the fields of a native card-state structure through WormAPIJNI, each as a get/set pair
 * that passes this object's address along with the field value. Every field travels as a
 * SWIGTYPE_p_BYTE address. Setters send the wrapped address, or 0 for null. Getters wrap the
 * returned address without taking ownership, so that wrapper is only meaningful while this
 * structure lives. The no-argument constructor allocates a structure this object owns, and delete
 * or finalize frees it once.
 */
package com.dravozo.wormapi;

public class CARDSTATE {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;
  
  /**
   * cMemoryOwn decides whether delete frees the native structure; wrappers around borrowed
   * addresses pass false.
   */
  protected CARDSTATE(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  /**
   * Returns 0 for null, so a null argument reaches native code as address 0.
   */
  protected static long getCPtr(CARDSTATE obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  @Override
  protected void finalize() {
    delete();
  }
  
  /**
   * Ownership is dropped before the native free and the address is zeroed, so repeated calls are
   * no-ops.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        WormAPIJNI.delete_CARDSTATE(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
  
  /**
   * Passing null stores address 0 in the field, because getCPtr maps null to 0.
   */
  public void setMagicNr(SWIGTYPE_p_BYTE value) {
    WormAPIJNI.CARDSTATE_magicNr_set(swigCPtr, this, SWIGTYPE_p_BYTE.getCPtr(value));
  }
  
  /**
   * Like getNumResets and getCdromAddr, a native address of 0 comes back as null.
   */
  public SWIGTYPE_p_BYTE getMagicNr() {
    long cPtr = WormAPIJNI.CARDSTATE_magicNr_get(swigCPtr, this);
    return (cPtr == 0) ? null : new SWIGTYPE_p_BYTE(cPtr, false);
  }
  
  public void setSystemState(SWIGTYPE_p_BYTE value) {
    WormAPIJNI.CARDSTATE_systemState_set(swigCPtr, this, SWIGTYPE_p_BYTE.getCPtr(value));
  }
  
  public SWIGTYPE_p_BYTE getSystemState() {
    // The returned wrapper is built with false and has no delete, so discarding it never frees the
    // field's storage.
    long cPtr = WormAPIJNI.CARDSTATE_systemState_get(swigCPtr, this);
    return (cPtr == 0) ? null : new SWIGTYPE_p_BYTE(cPtr, false);
  }
  
  public void setPinRetryCount(SWIGTYPE_p_BYTE value) {
    WormAPIJNI.CARDSTATE_pinRetryCount_set(swigCPtr, this, SWIGTYPE_p_BYTE.getCPtr(value));
  }
  
  public SWIGTYPE_p_BYTE getPinRetryCount() {
    long cPtr = WormAPIJNI.CARDSTATE_pinRetryCount_get(swigCPtr, this);
    return (cPtr == 0) ? null : new SWIGTYPE_p_BYTE(cPtr, false);
  }
  
  public void setRfu0(SWIGTYPE_p_BYTE value) {
    WormAPIJNI.CARDSTATE_rfu0_set(swigCPtr, this, SWIGTYPE_p_BYTE.getCPtr(value));
  }
  
  public SWIGTYPE_p_BYTE getRfu0() {
    long cPtr = WormAPIJNI.CARDSTATE_rfu0_get(swigCPtr, this);
    return (cPtr == 0) ? null : new SWIGTYPE_p_BYTE(cPtr, false);
  }
  
  public void setNumResets(SWIGTYPE_p_BYTE value) {
    WormAPIJNI.CARDSTATE_numResets_set(swigCPtr, this, SWIGTYPE_p_BYTE.getCPtr(value));
  }
  
  public SWIGTYPE_p_BYTE getNumResets() {
    long cPtr = WormAPIJNI.CARDSTATE_numResets_get(swigCPtr, this);
    return (cPtr == 0) ? null : new SWIGTYPE_p_BYTE(cPtr, false);
  }
  
  public void setRfu1(SWIGTYPE_p_BYTE value) {
    WormAPIJNI.CARDSTATE_rfu1_set(swigCPtr, this, SWIGTYPE_p_BYTE.getCPtr(value));
  }
  
  public SWIGTYPE_p_BYTE getRfu1() {
    long cPtr = WormAPIJNI.CARDSTATE_rfu1_get(swigCPtr, this);
    return (cPtr == 0) ? null : new SWIGTYPE_p_BYTE(cPtr, false);
  }
  
  public void setRfu2(SWIGTYPE_p_BYTE value) {
    WormAPIJNI.CARDSTATE_rfu2_set(swigCPtr, this, SWIGTYPE_p_BYTE.getCPtr(value));
  }
  
  public SWIGTYPE_p_BYTE getRfu2() {
    long cPtr = WormAPIJNI.CARDSTATE_rfu2_get(swigCPtr, this);
    return (cPtr == 0) ? null : new SWIGTYPE_p_BYTE(cPtr, false);
  }
  
  public void setCdromAddr(SWIGTYPE_p_BYTE value) {
    WormAPIJNI.CARDSTATE_cdromAddr_set(swigCPtr, this, SWIGTYPE_p_BYTE.getCPtr(value));
  }
  
  public SWIGTYPE_p_BYTE getCdromAddr() {
    long cPtr = WormAPIJNI.CARDSTATE_cdromAddr_get(swigCPtr, this);
    return (cPtr == 0) ? null : new SWIGTYPE_p_BYTE(cPtr, false);
  }
  
  public void setProtection(SWIGTYPE_p_BYTE value) {
    WormAPIJNI.CARDSTATE_protection_set(swigCPtr, this, SWIGTYPE_p_BYTE.getCPtr(value));
  }
  
  public SWIGTYPE_p_BYTE getProtection() {
    long cPtr = WormAPIJNI.CARDSTATE_protection_get(swigCPtr, this);
    return (cPtr == 0) ? null : new SWIGTYPE_p_BYTE(cPtr, false);
  }
  
  /**
   * Allocates the native structure here and marks it owned, so delete or finalization releases it.
   */
  public CARDSTATE() {
    this(WormAPIJNI.new_CARDSTATE(), true);
  }
  
}
