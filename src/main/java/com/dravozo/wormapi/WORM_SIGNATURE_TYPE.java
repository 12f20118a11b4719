/*
 * Two-member constant set for signature kinds. ECDSA takes its int from the native library and RSA
 * takes the next int. swigToEnum maps an int back to its constant or throws.
 */
package com.dravozo.wormapi;

public final class WORM_SIGNATURE_TYPE {
  public final static WORM_SIGNATURE_TYPE WORM_SIGNATURE_ECDSA = new WORM_SIGNATURE_TYPE("WORM_SIGNATURE_ECDSA", WormAPIJNI.WORM_SIGNATURE_ECDSA_get());
  public final static WORM_SIGNATURE_TYPE WORM_SIGNATURE_RSA = new WORM_SIGNATURE_TYPE("WORM_SIGNATURE_RSA");

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  public static WORM_SIGNATURE_TYPE swigToEnum(int swigValue) {
    // Fast path for when values equal array positions, as when ECDSA is 0: input 1 then returns
    // swigValues[1] directly. Any other layout falls back to the linear scan, and a value that
    // matches nothing throws IllegalArgumentException.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + WORM_SIGNATURE_TYPE.class + " with value " + swigValue);
  }

  private WORM_SIGNATURE_TYPE(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  private WORM_SIGNATURE_TYPE(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private static WORM_SIGNATURE_TYPE[] swigValues = { WORM_SIGNATURE_ECDSA, WORM_SIGNATURE_RSA };
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}
