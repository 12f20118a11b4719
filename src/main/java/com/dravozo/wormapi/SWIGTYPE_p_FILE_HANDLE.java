/*
 * Carries one native address used by WORM_CONTEXT's file fields. It frees nothing, and getCPtr
 * sends null as 0.
 */
package com.dravozo.wormapi;

public class SWIGTYPE_p_FILE_HANDLE {
  private transient long swigCPtr;
  
  protected SWIGTYPE_p_FILE_HANDLE(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }
  
  protected SWIGTYPE_p_FILE_HANDLE() {
    swigCPtr = 0;
  }
  
  protected static long getCPtr(SWIGTYPE_p_FILE_HANDLE obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
}
