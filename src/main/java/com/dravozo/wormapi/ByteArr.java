/*
 * Wraps a natively allocated array whose items are read and written as short by int index, all
 * through WormAPIJNI. The public constructor allocates and owns the array, while frompointer wraps
 * a bare address without owning it and cast exposes the array's address as a
 * SWIGTYPE_p_unsigned_char.
 */
package com.dravozo.wormapi;

public class ByteArr {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;
  
  protected ByteArr(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  protected static long getCPtr(ByteArr obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  @Override
  protected void finalize() {
    delete();
  }
  
  /**
   * The ownership flag is cleared before the native free and the address is zeroed, so a second
   * call, or finalize after an explicit delete, does nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        WormAPIJNI.delete_ByteArr(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
  
  public ByteArr(int nelements) {
    this(WormAPIJNI.new_ByteArr(nelements), true);
  }
  
  public short getitem(int index) {
    return WormAPIJNI.ByteArr_getitem(swigCPtr, this, index);
  }
  
  public void setitem(int index, short value) {
    WormAPIJNI.ByteArr_setitem(swigCPtr, this, index, value);
  }
  
  public SWIGTYPE_p_unsigned_char cast() {
    long cPtr = WormAPIJNI.ByteArr_cast(swigCPtr, this);
    return (cPtr == 0) ? null : new SWIGTYPE_p_unsigned_char(cPtr, false);
  }
  
  public static ByteArr frompointer(SWIGTYPE_p_unsigned_char t) {
    long cPtr = WormAPIJNI.ByteArr_frompointer(SWIGTYPE_p_unsigned_char.getCPtr(t));
    return (cPtr == 0) ? null : new ByteArr(cPtr, false);
  }
  
}
