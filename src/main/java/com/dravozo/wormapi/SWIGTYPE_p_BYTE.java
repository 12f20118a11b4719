/*
 * Carries one native address used by CARDSTATE's fields. It owns nothing, so it has no delete, and
 * getCPtr sends null as 0.
 */
package com.dravozo.wormapi;

public class SWIGTYPE_p_BYTE {
  private transient long swigCPtr;
  
  protected SWIGTYPE_p_BYTE(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }
  
  protected SWIGTYPE_p_BYTE() {
    swigCPtr = 0;
  }
  
  protected static long getCPtr(SWIGTYPE_p_BYTE obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
}
