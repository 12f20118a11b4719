/*
 * Carries one native address for native calls and nothing else. It never frees it, ignores the
 * constructor's boolean, and getCPtr sends null as 0.
 */
package com.dravozo.wormapi;

public class SWIGTYPE_p_p_WORM_CONTEXT {
  private transient long swigCPtr;
  
  protected SWIGTYPE_p_p_WORM_CONTEXT(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }
  
  protected SWIGTYPE_p_p_WORM_CONTEXT() {
    swigCPtr = 0;
  }
  
  protected static long getCPtr(SWIGTYPE_p_p_WORM_CONTEXT obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
}
