/*
 * Wraps the native WORM library as static methods, each forwarding its arguments to the matching
 * WormAPIJNI native call. Context proxies become raw native pointers through getCPtr. Except in
 * worm_init, the proxy itself is also passed alongside its pointer. Integer status codes coming
 * back are mapped to WORM_ERROR values with swigToEnum. Buffers travel as short[] arrays.
 * Implementing WormAPIConstants lets callers reach the native limits and file names without
 * qualification.
 */
package com.dravozo.wormapi;

public class WormAPI implements WormAPIConstants {
  /**
   * Takes a pointer-to-pointer wrapper instead of a WORM_CONTEXT, so the native side receives an
   * address it can fill. The returned status is the only success signal.
   */
  public static WORM_ERROR worm_init(SWIGTYPE_p_p_WORM_CONTEXT ppContext, String accessPath) {
    return WORM_ERROR.swigToEnum(WormAPIJNI.worm_init(SWIGTYPE_p_p_WORM_CONTEXT.getCPtr(ppContext), accessPath));
  }

  /**
   * The proxy is handed over with its raw pointer, which in SWIG keeps the Java object reachable
   * during the native call. This wrapper does not clear or release the proxy afterwards.
   */
  public static WORM_ERROR worm_exit(WORM_CONTEXT pContext) {
    return WORM_ERROR.swigToEnum(WormAPIJNI.worm_exit(WORM_CONTEXT.getCPtr(pContext), pContext));
  }

  /**
   * Unlike every other method here, this returns the native string directly, with no context and
   * no status code.
   */
  public static String worm_getVersion() {
    return WormAPIJNI.worm_getVersion();
  }

  public static WORM_ERROR worm_PINLogoff(WORM_CONTEXT pContext) {
    return WORM_ERROR.swigToEnum(WormAPIJNI.worm_PINLogoff(WORM_CONTEXT.getCPtr(pContext), pContext));
  }

  public static WORM_ERROR worm_PolicyFuse(WORM_CONTEXT pContext) {
    return WORM_ERROR.swigToEnum(WormAPIJNI.worm_PolicyFuse(WORM_CONTEXT.getCPtr(pContext), pContext));
  }

  public static WORM_ERROR worm_PolicyDeleteAllPolicies(WORM_CONTEXT pContext, boolean deleteSymTable) {
    return WORM_ERROR.swigToEnum(WormAPIJNI.worm_PolicyDeleteAllPolicies(WORM_CONTEXT.getCPtr(pContext), pContext, deleteSymTable));
  }

  /**
   * The count sent to the native side comes from pinSize, not from szPIN.length.
   */
  public static WORM_ERROR worm_PINLogin(WORM_CONTEXT pContext, short[] szPIN, int pinSize) {
    return WORM_ERROR.swigToEnum(WormAPIJNI.worm_PINLogin(WORM_CONTEXT.getCPtr(pContext), pContext, szPIN, pinSize));
  }

  public static WORM_ERROR worm_PINChange(WORM_CONTEXT pContext, short[] szCurPIN, int curPinSize, short[] szNewPIN, int newPinSize) {
    return WORM_ERROR.swigToEnum(WormAPIJNI.worm_PINChange(WORM_CONTEXT.getCPtr(pContext), pContext, szCurPIN, curPinSize, szNewPIN, newPinSize));
  }

  /**
   * The lengths are int[] rather than plain int, which gives the native side a slot it can write
   * into. The key, status and activation-key calls below use the same shape.
   */
  public static WORM_ERROR worm_StoreGetECDSASignature(WORM_CONTEXT pContext, short[] localDataHash, int[] localDataHash_length, short[] signatureBuff, int[] signatureBuff_length) {
    return WORM_ERROR.swigToEnum(WormAPIJNI.worm_StoreGetECDSASignature(WORM_CONTEXT.getCPtr(pContext), pContext, localDataHash, localDataHash_length, signatureBuff, signatureBuff_length));
  }

  public static WORM_ERROR worm_StoreGetECDSASignatureKey(WORM_CONTEXT pContext, short[] keyBuff, int[] keyBuff_length) {
    return WORM_ERROR.swigToEnum(WormAPIJNI.worm_StoreGetECDSASignatureKey(WORM_CONTEXT.getCPtr(pContext), pContext, keyBuff, keyBuff_length));
  }

  public static WORM_ERROR worm_StoreGetSignatureParameters(WORM_CONTEXT pContext, int[] param1, int[] param2, int[] param3) {
    return WORM_ERROR.swigToEnum(WormAPIJNI.worm_StoreGetSignatureParameters(WORM_CONTEXT.getCPtr(pContext), pContext, param1, param2, param3));
  }

  /**
   * commands and data go in with plain int lengths, while responses_len is an int[]. The Small and
   * Tiny variants take identical arguments and differ only in the native entry point.
   */
  public static WORM_ERROR worm_DataTransact(WORM_CONTEXT pContext, short[] commands, int commands_len, short[] responses, int[] responses_len, short[] dataAndMetaData, int dataLen) {
    return WORM_ERROR.swigToEnum(WormAPIJNI.worm_DataTransact(WORM_CONTEXT.getCPtr(pContext), pContext, commands, commands_len, responses, responses_len, dataAndMetaData, dataLen));
  }

  public static WORM_ERROR worm_DataTransactSmall(WORM_CONTEXT pContext, short[] commands, int commands_len, short[] responses, int[] responses_len, short[] data, int dataLen) {
    return WORM_ERROR.swigToEnum(WormAPIJNI.worm_DataTransactSmall(WORM_CONTEXT.getCPtr(pContext), pContext, commands, commands_len, responses, responses_len, data, dataLen));
  }

  public static WORM_ERROR worm_DataTransactTiny(WORM_CONTEXT pContext, short[] commands, int commands_len, short[] responses, int[] responses_len, short[] data, int dataLen) {
    return WORM_ERROR.swigToEnum(WormAPIJNI.worm_DataTransactTiny(WORM_CONTEXT.getCPtr(pContext), pContext, commands, commands_len, responses, responses_len, data, dataLen));
  }

  /**
   * buff_off and buffLen are forwarded as given, with no bounds check against buff.length in Java.
   */
  public static WORM_ERROR worm_DataRead(WORM_CONTEXT pContext, short[] buff, int buff_off, int buffLen) {
    return WORM_ERROR.swigToEnum(WormAPIJNI.worm_DataRead(WORM_CONTEXT.getCPtr(pContext), pContext, buff, buff_off, buffLen));
  }

  public static WORM_ERROR worm_DataReadStatus(WORM_CONTEXT pContext, short[] buff, int[] buff_len) {
    return WORM_ERROR.swigToEnum(WormAPIJNI.worm_DataReadStatus(WORM_CONTEXT.getCPtr(pContext), pContext, buff, buff_len));
  }

  /**
   * keyType crosses as its swigValue integer. keyValue_len is a long, unlike the int sizes used
   * elsewhere.
   */
  public static WORM_ERROR worm_PolicyEnableCBCMacKey(WORM_CONTEXT pContext, WORM_SYMKEY_TYPE keyType, short[] keyValue, long keyValue_len, boolean is_external, boolean verify_kcv) {
    return WORM_ERROR.swigToEnum(WormAPIJNI.worm_PolicyEnableCBCMacKey(WORM_CONTEXT.getCPtr(pContext), pContext, keyType.swigValue(), keyValue, keyValue_len, is_external, verify_kcv));
  }

  public static WORM_ERROR worm_PolicyEnableCBCMacKeyPlain(WORM_CONTEXT pContext, WORM_SYMKEY_TYPE keyType, short[] keyValue, long keyValue_len, boolean is_external) {
    return WORM_ERROR.swigToEnum(WormAPIJNI.worm_PolicyEnableCBCMacKeyPlain(WORM_CONTEXT.getCPtr(pContext), pContext, keyType.swigValue(), keyValue, keyValue_len, is_external));
  }

  /**
   * Only the key bytes and their length are forwarded, with no key type or is_external flag.
   */
  public static WORM_ERROR worm_PolicyEnableCBCMacKeyRSAEncrypted(WORM_CONTEXT pContext, short[] keyValue, long keyValue_len) {
    return WORM_ERROR.swigToEnum(WormAPIJNI.worm_PolicyEnableCBCMacKeyRSAEncrypted(WORM_CONTEXT.getCPtr(pContext), pContext, keyValue, keyValue_len));
  }

  public static WORM_ERROR worm_PolicyGetEncryptionActivationKey(WORM_CONTEXT pContext, int[] hTokenKeyID, short[] absKeyName, int[] absKeyName_len, short[] buff, int[] buff_len) {
    return WORM_ERROR.swigToEnum(WormAPIJNI.worm_PolicyGetEncryptionActivationKey(WORM_CONTEXT.getCPtr(pContext), pContext, hTokenKeyID, absKeyName, absKeyName_len, buff, buff_len));
  }

}
