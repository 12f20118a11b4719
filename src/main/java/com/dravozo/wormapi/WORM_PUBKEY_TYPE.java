/*
 * Typed constant set for public key kinds, each mapped to an int. The first constant takes its
 * value from the native library and each later one counts up from it. swigToEnum turns an int back
 * into its constant.
 */
package com.dravozo.wormapi;

public final class WORM_PUBKEY_TYPE {
  public final static WORM_PUBKEY_TYPE WORM_KEY_RSA512 = new WORM_PUBKEY_TYPE("WORM_KEY_RSA512", WormAPIJNI.WORM_KEY_RSA512_get());
  /**
   * Takes the previous value plus one through swigNext, so the four constants hold consecutive
   * ints that start at the native RSA512 value.
   */
  public final static WORM_PUBKEY_TYPE WORM_KEY_RSA1024 = new WORM_PUBKEY_TYPE("WORM_KEY_RSA1024");
  public final static WORM_PUBKEY_TYPE WORM_KEY_RSA2048 = new WORM_PUBKEY_TYPE("WORM_KEY_RSA2048");
  public final static WORM_PUBKEY_TYPE WORM_KEY_RSA4096 = new WORM_PUBKEY_TYPE("WORM_KEY_RSA4096");

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  public static WORM_PUBKEY_TYPE swigToEnum(int swigValue) {
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + WORM_PUBKEY_TYPE.class + " with value " + swigValue);
  }

  private WORM_PUBKEY_TYPE(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  private WORM_PUBKEY_TYPE(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    // Primes the counter so that the next constant built with the one-argument constructor gets
    // this value plus one.
    swigNext = swigValue+1;
  }

  /**
   * Must stay below the constants, because an initializer placed earlier would capture nulls.
   */
  private static WORM_PUBKEY_TYPE[] swigValues = { WORM_KEY_RSA512, WORM_KEY_RSA1024, WORM_KEY_RSA2048, WORM_KEY_RSA4096 };
  /**
   * This zero initializer runs only after every constant has been built. It resets a counter that
   * is no longer used, so it does not affect any constant's value.
   */
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}
