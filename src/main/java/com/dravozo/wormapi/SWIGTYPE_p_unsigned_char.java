/*
 * Carries the bare native address that ByteArr.cast returns and ByteArr.frompointer accepts. It
 * frees nothing, and getCPtr sends null as 0.
 */
package com.dravozo.wormapi;

public class SWIGTYPE_p_unsigned_char {
  private transient long swigCPtr;
  
  protected SWIGTYPE_p_unsigned_char(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }
  
  protected SWIGTYPE_p_unsigned_char() {
    swigCPtr = 0;
  }
  
  protected static long getCPtr(SWIGTYPE_p_unsigned_char obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
}
