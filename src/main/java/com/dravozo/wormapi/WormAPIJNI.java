/*
 * Declares the Java entry points into a native WORM storage library, with no logic of its own.
 * Struct fields of WORM_CONTEXT, WORM_MEMORY_STATUS, CARDSTATE and WORM_TRANSACT_RESULT are read
 * and written through paired get and set methods that take the struct's native address as a long.
 * new_ and delete_ methods create and release those structs, a ByteArr group handles raw byte
 * buffers, and parameterless getters expose native constants and error codes. The worm_* functions
 * act on a context address and return an int. Any call fails with UnsatisfiedLinkError until the
 * native library has been loaded into the JVM.
 */
package com.dravozo.wormapi;

public class WormAPIJNI {
  /**
   * Accessors take the native struct address as jarg1 and the matching Java wrapper as jarg1_. The
   * address selects the memory that is read or written, so a zero or released address reaches
   * native code unchecked.
   */
  public final static native String WORM_CONTEXT_mountPoint_get(long jarg1, WORM_CONTEXT jarg1_);
  public final static native void WORM_CONTEXT_mountPoint_set(long jarg1, WORM_CONTEXT jarg1_, String jarg2);
  /**
   * Fields come back as long, which can hold an unsigned 32-bit value or a native address without
   * going negative. Values passed to a setter are written straight into the native struct.
   */
  public final static native long WORM_CONTEXT_fileInfo_get(long jarg1, WORM_CONTEXT jarg1_);
  public final static native void WORM_CONTEXT_fileInfo_set(long jarg1, WORM_CONTEXT jarg1_, long jarg2);
  public final static native long WORM_CONTEXT_fileStor_get(long jarg1, WORM_CONTEXT jarg1_);
  public final static native void WORM_CONTEXT_fileStor_set(long jarg1, WORM_CONTEXT jarg1_, long jarg2);
  /**
   * These two indexes are separate fields of the same context, and each is read or written on its
   * own, not as a pair.
   */
  public final static native long WORM_CONTEXT_lastHeaderBlockIndex_get(long jarg1, WORM_CONTEXT jarg1_);
  public final static native void WORM_CONTEXT_lastHeaderBlockIndex_set(long jarg1, WORM_CONTEXT jarg1_, long jarg2);
  public final static native long WORM_CONTEXT_lastHeaderBlockIndexBeforeTransact_get(long jarg1, WORM_CONTEXT jarg1_);
  public final static native void WORM_CONTEXT_lastHeaderBlockIndexBeforeTransact_set(long jarg1, WORM_CONTEXT jarg1_, long jarg2);
  public final static native long WORM_CONTEXT_numberOfPayloadBytes_get(long jarg1, WORM_CONTEXT jarg1_);
  public final static native void WORM_CONTEXT_numberOfPayloadBytes_set(long jarg1, WORM_CONTEXT jarg1_, long jarg2);
  public final static native long WORM_CONTEXT_fileComm_get(long jarg1, WORM_CONTEXT jarg1_);
  public final static native void WORM_CONTEXT_fileComm_set(long jarg1, WORM_CONTEXT jarg1_, long jarg2);
  /**
   * This array field and the count below are independent fields, and setting one does not update
   * the other.
   */
  public final static native long WORM_CONTEXT_fileStorArray_get(long jarg1, WORM_CONTEXT jarg1_);
  public final static native void WORM_CONTEXT_fileStorArray_set(long jarg1, WORM_CONTEXT jarg1_, long jarg2);
  public final static native long WORM_CONTEXT_numWormStorFiles_get(long jarg1, WORM_CONTEXT jarg1_);
  public final static native void WORM_CONTEXT_numWormStorFiles_set(long jarg1, WORM_CONTEXT jarg1_, long jarg2);
  /**
   * Allocates a context from the String argument and returns its native address, which every other
   * WORM_CONTEXT call then takes. That address stays valid until it is passed to
   * delete_WORM_CONTEXT.
   */
  public final static native long new_WORM_CONTEXT(String jarg1);
  /**
   * Releases the context at this address. Release each address once and do not pass it to any
   * accessor or worm_* call afterwards.
   */
  public final static native void delete_WORM_CONTEXT(long jarg1);
  /**
   * Key and signature type constants come from the native side at each call, so a caller that
   * needs them often can read them once and keep them.
   */
  public final static native int WORM_KEY_AES128_get();
  public final static native int WORM_KEY_RSA512_get();
  public final static native int WORM_SIGNATURE_ECDSA_get();
  /**
   * WORM_MEMORY_STATUS accessors follow the same address-plus-wrapper pattern as the context
   * accessors above.
   */
  public final static native long WORM_MEMORY_STATUS_uniqueCardID_get(long jarg1, WORM_MEMORY_STATUS jarg1_);
  public final static native void WORM_MEMORY_STATUS_uniqueCardID_set(long jarg1, WORM_MEMORY_STATUS jarg1_, long jarg2);
  public final static native long WORM_MEMORY_STATUS_numReadableBlocks_get(long jarg1, WORM_MEMORY_STATUS jarg1_);
  public final static native void WORM_MEMORY_STATUS_numReadableBlocks_set(long jarg1, WORM_MEMORY_STATUS jarg1_, long jarg2);
  public final static native long WORM_MEMORY_STATUS_nextWrite_get(long jarg1, WORM_MEMORY_STATUS jarg1_);
  public final static native void WORM_MEMORY_STATUS_nextWrite_set(long jarg1, WORM_MEMORY_STATUS jarg1_, long jarg2);
  public final static native long WORM_MEMORY_STATUS_isTransactionPending_get(long jarg1, WORM_MEMORY_STATUS jarg1_);
  public final static native void WORM_MEMORY_STATUS_isTransactionPending_set(long jarg1, WORM_MEMORY_STATUS jarg1_, long jarg2);
  public final static native long WORM_MEMORY_STATUS_fill_get(long jarg1, WORM_MEMORY_STATUS jarg1_);
  public final static native void WORM_MEMORY_STATUS_fill_set(long jarg1, WORM_MEMORY_STATUS jarg1_, long jarg2);
  public final static native long WORM_MEMORY_STATUS_wormSize_get(long jarg1, WORM_MEMORY_STATUS jarg1_);
  public final static native void WORM_MEMORY_STATUS_wormSize_set(long jarg1, WORM_MEMORY_STATUS jarg1_, long jarg2);
  public final static native long WORM_MEMORY_STATUS_lengthOfResponse_get(long jarg1, WORM_MEMORY_STATUS jarg1_);
  public final static native void WORM_MEMORY_STATUS_lengthOfResponse_set(long jarg1, WORM_MEMORY_STATUS jarg1_, long jarg2);
  /**
   * The response field is read as a long, not as a Java array, so its contents cannot be reached
   * as Java values through this getter alone.
   */
  public final static native long WORM_MEMORY_STATUS_response_get(long jarg1, WORM_MEMORY_STATUS jarg1_);
  public final static native void WORM_MEMORY_STATUS_response_set(long jarg1, WORM_MEMORY_STATUS jarg1_, long jarg2);
  /**
   * The getter returns the address of a CARDSTATE. The setter takes that value's address and
   * wrapper as jarg2 and jarg2_, in addition to the status's own pair.
   */
  public final static native long WORM_MEMORY_STATUS_cardState_get(long jarg1, WORM_MEMORY_STATUS jarg1_);
  public final static native void WORM_MEMORY_STATUS_cardState_set(long jarg1, WORM_MEMORY_STATUS jarg1_, long jarg2, CARDSTATE jarg2_);
  public final static native long WORM_MEMORY_STATUS_headerBlockIndex_get(long jarg1, WORM_MEMORY_STATUS jarg1_);
  public final static native void WORM_MEMORY_STATUS_headerBlockIndex_set(long jarg1, WORM_MEMORY_STATUS jarg1_, long jarg2);
  public final static native long WORM_MEMORY_STATUS_wormMode_get(long jarg1, WORM_MEMORY_STATUS jarg1_);
  public final static native void WORM_MEMORY_STATUS_wormMode_set(long jarg1, WORM_MEMORY_STATUS jarg1_, long jarg2);
  public final static native long WORM_MEMORY_STATUS_firmwareVersion_get(long jarg1, WORM_MEMORY_STATUS jarg1_);
  public final static native void WORM_MEMORY_STATUS_firmwareVersion_set(long jarg1, WORM_MEMORY_STATUS jarg1_, long jarg2);
  public final static native long WORM_MEMORY_STATUS_security_get(long jarg1, WORM_MEMORY_STATUS jarg1_);
  public final static native void WORM_MEMORY_STATUS_security_set(long jarg1, WORM_MEMORY_STATUS jarg1_, long jarg2);
  public final static native long WORM_MEMORY_STATUS_has32bitPayload_get(long jarg1, WORM_MEMORY_STATUS jarg1_);
  public final static native void WORM_MEMORY_STATUS_has32bitPayload_set(long jarg1, WORM_MEMORY_STATUS jarg1_, long jarg2);
  public final static native long WORM_MEMORY_STATUS_rfu1_get(long jarg1, WORM_MEMORY_STATUS jarg1_);
  public final static native void WORM_MEMORY_STATUS_rfu1_set(long jarg1, WORM_MEMORY_STATUS jarg1_, long jarg2);
  public final static native long WORM_MEMORY_STATUS_rfu2_get(long jarg1, WORM_MEMORY_STATUS jarg1_);
  public final static native void WORM_MEMORY_STATUS_rfu2_set(long jarg1, WORM_MEMORY_STATUS jarg1_, long jarg2);
  /**
   * Returns the address of a new status struct, to be released once with
   * delete_WORM_MEMORY_STATUS.
   */
  public final static native long new_WORM_MEMORY_STATUS();
  public final static native void delete_WORM_MEMORY_STATUS(long jarg1);
  /**
   * CARDSTATE fields are reached through the address from new_CARDSTATE or from
   * WORM_MEMORY_STATUS_cardState_get, together with the wrapper object.
   */
  public final static native long CARDSTATE_magicNr_get(long jarg1, CARDSTATE jarg1_);
  public final static native void CARDSTATE_magicNr_set(long jarg1, CARDSTATE jarg1_, long jarg2);
  public final static native long CARDSTATE_numResets_get(long jarg1, CARDSTATE jarg1_);
  public final static native void CARDSTATE_numResets_set(long jarg1, CARDSTATE jarg1_, long jarg2);
  public final static native long CARDSTATE_systemState_get(long jarg1, CARDSTATE jarg1_);
  public final static native void CARDSTATE_systemState_set(long jarg1, CARDSTATE jarg1_, long jarg2);
  public final static native long CARDSTATE_cdromAddr_get(long jarg1, CARDSTATE jarg1_);
  public final static native void CARDSTATE_cdromAddr_set(long jarg1, CARDSTATE jarg1_, long jarg2);
  public final static native long CARDSTATE_pinRetryCount_get(long jarg1, CARDSTATE jarg1_);
  public final static native void CARDSTATE_pinRetryCount_set(long jarg1, CARDSTATE jarg1_, long jarg2);
  public final static native long CARDSTATE_protection_get(long jarg1, CARDSTATE jarg1_);
  public final static native void CARDSTATE_protection_set(long jarg1, CARDSTATE jarg1_, long jarg2);
  public final static native long CARDSTATE_rfu0_get(long jarg1, CARDSTATE jarg1_);
  public final static native void CARDSTATE_rfu0_set(long jarg1, CARDSTATE jarg1_, long jarg2);
  public final static native long CARDSTATE_rfu1_get(long jarg1, CARDSTATE jarg1_);
  public final static native void CARDSTATE_rfu1_set(long jarg1, CARDSTATE jarg1_, long jarg2);
  public final static native long CARDSTATE_rfu2_get(long jarg1, CARDSTATE jarg1_);
  public final static native void CARDSTATE_rfu2_set(long jarg1, CARDSTATE jarg1_, long jarg2);
  /**
   * The address from new_CARDSTATE is released with delete_CARDSTATE, in the same way as the other
   * structs.
   */
  public final static native long new_CARDSTATE();
  public final static native void delete_CARDSTATE(long jarg1);
  /**
   * WORM_TRANSACT_RESULT fields use the same accessor pattern. The payload field is exposed as a
   * long, not as Java data.
   */
  public final static native long WORM_TRANSACT_RESULT_writeIndex_get(long jarg1, WORM_TRANSACT_RESULT jarg1_);
  public final static native void WORM_TRANSACT_RESULT_writeIndex_set(long jarg1, WORM_TRANSACT_RESULT jarg1_, long jarg2);
  public final static native long WORM_TRANSACT_RESULT_length_get(long jarg1, WORM_TRANSACT_RESULT jarg1_);
  public final static native void WORM_TRANSACT_RESULT_length_set(long jarg1, WORM_TRANSACT_RESULT jarg1_, long jarg2);
  public final static native long WORM_TRANSACT_RESULT_resultCode_get(long jarg1, WORM_TRANSACT_RESULT jarg1_);
  public final static native void WORM_TRANSACT_RESULT_resultCode_set(long jarg1, WORM_TRANSACT_RESULT jarg1_, long jarg2);
  public final static native long WORM_TRANSACT_RESULT_payload_get(long jarg1, WORM_TRANSACT_RESULT jarg1_);
  public final static native void WORM_TRANSACT_RESULT_payload_set(long jarg1, WORM_TRANSACT_RESULT jarg1_, long jarg2);
  /**
   * Returns the address of a transaction result, to be released once with
   * delete_WORM_TRANSACT_RESULT.
   */
  public final static native long new_WORM_TRANSACT_RESULT();
  public final static native void delete_WORM_TRANSACT_RESULT(long jarg1);
  /**
   * Allocates a native buffer of jarg1 byte elements and returns its address. Valid indexes for
   * getitem and setitem run from 0 to jarg1 minus 1. For example, new_ByteArr(16) allows 0 to 15,
   * and nothing on the Java side checks this range.
   */
  public final static native long new_ByteArr(int jarg1);
  /**
   * Elements travel as short, which holds a byte's full range 0 to 255 without a sign. A stored
   * 0xFF therefore reads back as 255, not -1.
   */
  public final static native short ByteArr_getitem(long jarg1, ByteArr jarg1_, int jarg2);
  public final static native void ByteArr_setitem(long jarg1, ByteArr jarg1_, int jarg2, short jarg3);
  /**
   * Returns the buffer's address as a long so it can be given to calls that take a raw pointer.
   */
  public final static native long ByteArr_cast(long jarg1, ByteArr jarg1_);
  /**
   * Produces a ByteArr handle from an existing native address instead of allocating a new buffer.
   */
  public final static native long ByteArr_frompointer(long jarg1);
  /**
   * Frees the buffer at this address. Release it once and do not pass it to getitem, setitem or
   * cast afterwards.
   */
  public final static native void delete_ByteArr(long jarg1);
  /**
   * File-name constants are read from the native side as Strings.
   */
  public final static native String WORM_INFO_FILE_get();
  public final static native String WORM_STOR_FILE_get();
  public final static native String WORM_COMM_FILE_get();
  /**
   * Size limits are int constants from the native side. Callers sizing buffers for the worm_*
   * calls can read them through these getters instead of hardcoding numbers.
   */
  public final static native int WORM_BLOCK_SIZE_get();
  public final static native int MAX_WORMSTORE_SIZE_IN_BLOCKS_get();
  public final static native int MAX_NUM_WORMSTOR_FILES_get();
  public final static native int MAX_INOUT_BUFFER_SIZE_get();
  /**
   * Error codes are ints, the same type the worm_* functions return, so a result can be compared
   * directly with these values.
   */
  public final static native int WORM_ERROR_NOERROR_get();
  public final static native int WORM_ERROR_UNKNOWN_RESPONSE_get();
  public final static native int WORM_ERROR_OUTOFMEM_get();
  public final static native int WORM_ERROR_NO_CMD_get();
  public final static native int WORM_ERROR_BUFFER_TOO_SMALL_get();
  public final static native int WORM_ERROR_CBCMAC_MISSING_get();
  public final static native int WORM_ERROR_WRONG_LENGTH_get();
  public final static native int WORM_ERROR_INCONSISTENT_DATA_get();
  public final static native int WORM_ERROR_NOT_IMPLEMENTED_get();
  public final static native int WORM_ERROR_CHAINING_PENDING_get();
  public final static native int WORM_ERROR_TRANSACT_FAILED_get();
  public final static native int WORM_ERROR_TRANSACT_RESPONSE_TIMEOUT_get();
  public final static native int WORM_ERROR_INTEGRITY_FAILED_get();
  public final static native int WORM_ERROR_READ_get();
  public final static native int WORM_ERROR_WRITE_get();
  public final static native int WORM_ERROR_OPEN_get();
  public final static native int WORM_ERROR_CLOSE_get();
  public final static native int WORM_ERROR_SEEK_get();
  public final static native int WORM_ERROR_MEMCPY_get();
  public final static native int WORM_ERROR_MEMFREE_get();
  public final static native int WORM_ERROR_CARD_NOT_OPEN_get();
  public final static native int WORM_ERROR_MISSING_FILE_get();
  public final static native int WORM_ERROR_CARD_FULL_get();
  public final static native int WORM_ERROR_TRANSACTION_PENDING_get();
  public final static native int WORM_ERROR_TRANSACTION_DONE_get();
  public final static native int WORM_ERROR_NO_TRANSACTION_get();
  public final static native int WORM_ERROR_INVALID_PARAMETER_get();
  public final static native int WORM_ERROR_UNKNOWN_get();
  /**
   * The WORM_ERROR_CMD_* codes are grouped by the command they name, such as PIN change, login,
   * CBC-MAC setup, disable, fuse, open, close, EC key, activation key and sign.
   */
  public final static native int WORM_ERROR_CMD_UNKNOWN_get();
  public final static native int WORM_ERROR_CMD_CHANGE_PIN_WRONG_LENGTH_get();
  public final static native int WORM_ERROR_CMD_CHANGE_NEWPIN_WRONG_LENGTH_get();
  public final static native int WORM_ERROR_CMD_CHANGE_PIN_WRONG_get();
  public final static native int WORM_ERROR_CMD_CHANGE_UNSUPPORTED_get();
  public final static native int WORM_ERROR_CMD_CHANGE_UNKNOWN_get();
  public final static native int WORM_ERROR_CMD_LOGIN_PIN_WRONG_LENGTH_get();
  public final static native int WORM_ERROR_CMD_LOGIN_PIN_WRONG_get();
  public final static native int WORM_ERROR_CMD_LOGIN_PIN_BLOCKED_get();
  public final static native int WORM_ERROR_CMD_LOGIN_UNSUPPORTED_get();
  public final static native int WORM_ERROR_CMD_LOGIN_UNKNOWN_get();
  public final static native int WORM_ERROR_CMD_LOGOFF_UNKNOWN_get();
  public final static native int WORM_ERROR_CMD_SET_CBCMAC_WRONG_LENGTH_get();
  public final static native int WORM_ERROR_CMD_SET_CBCMAC_TYPE_UNSUPPORTED_get();
  public final static native int WORM_ERROR_CMD_SET_CBCMAC_INTERNAL_get();
  public final static native int WORM_ERROR_CMD_SET_CBCMAC_UNSUPPORTED_get();
  public final static native int WORM_ERROR_CMD_SET_CBCMAC_UNKNOWN_get();
  public final static native int WORM_ERROR_CMD_DISABLE_WRONG_LENGTH_get();
  public final static native int WORM_ERROR_CMD_DISABLE_UNKNOWN_get();
  public final static native int WORM_ERROR_CMD_FUSE_WRONG_LENGTH_get();
  public final static native int WORM_ERROR_CMD_FUSE_UNKNOWN_get();
  public final static native int WORM_ERROR_CMD_CLOSE_UNKNOWN_get();
  public final static native int WORM_ERROR_CMD_OPEN_UNKNOWN_get();
  public final static native int WORM_ERROR_CMD_ALREADY_FUSED_get();
  public final static native int WORM_ERROR_CMD_GET_ECKEY_UNKNOWN_get();
  public final static native int WORM_ERROR_CMD_GET_ECKEY_SMARTCARD_get();
  public final static native int WORM_ERROR_CMD_GET_ACTIVATION_KEY_UNSUPPORTED_get();
  public final static native int WORM_ERROR_CMD_GET_ACTIVATION_KEY_INTERNAL_get();
  public final static native int WORM_ERROR_CMD_GET_ACTIVATION_UNKNOWN_get();
  public final static native int WORM_ERROR_CMD_SIGN_SMARTCARD_get();
  public final static native int WORM_ERROR_CMD_SIGN_UNKNOWN_get();
  /**
   * Needs no context and can be called before any context exists.
   */
  public final static native String worm_getVersion();
  /**
   * Takes a context address and a String but no wrapper object, unlike the calls that follow. The
   * int result uses the same type as the WORM_ERROR_* codes.
   */
  public final static native int worm_init(long jarg1, String jarg2);
  /**
   * Takes the context address and its wrapper. The result is an int like the other worm_* calls.
   */
  public final static native int worm_exit(long jarg1, WORM_CONTEXT jarg1_);
  /**
   * Key material is passed as short[] with a separate long length, so each element carries one
   * byte value from 0 to 255. The length is given apart from the array rather than taken from it.
   */
  public final static native int worm_PolicyEnableCBCMacKeyRSAEncrypted(long jarg1, WORM_CONTEXT jarg1_, short[] jarg2, long jarg3);
  /**
   * The int argument comes before the key array, and one boolean follows the length. The next
   * variant takes the same arguments plus a second boolean.
   */
  public final static native int worm_PolicyEnableCBCMacKeyPlain(long jarg1, WORM_CONTEXT jarg1_, int jarg2, short[] jarg3, long jarg4, boolean jarg5);
  public final static native int worm_PolicyEnableCBCMacKey(long jarg1, WORM_CONTEXT jarg1_, int jarg2, short[] jarg3, long jarg4, boolean jarg5, boolean jarg6);
  public final static native int worm_PolicyDeleteAllPolicies(long jarg1, WORM_CONTEXT jarg1_, boolean jarg2);
  public final static native int worm_PolicyFuse(long jarg1, WORM_CONTEXT jarg1_);
  /**
   * Alternating int[] and short[] arguments let native code write values back into arrays owned by
   * the caller, while the return value stays the int status.
   */
  public final static native int worm_PolicyGetEncryptionActivationKey(long jarg1, WORM_CONTEXT jarg1_, int[] jarg2, short[] jarg3, int[] jarg4, short[] jarg5, int[] jarg6);
  /**
   * Reads into the caller's short[] buffer. The two int arguments are passed by value and are not
   * written back.
   */
  public final static native int worm_DataRead(long jarg1, WORM_CONTEXT jarg1_, short[] jarg2, int jarg3, int jarg4);
  /**
   * The int[] argument is the only channel through which the native side can report a count
   * alongside the filled buffer, since the return value is the status.
   */
  public final static native int worm_DataReadStatus(long jarg1, WORM_CONTEXT jarg1_, short[] jarg2, int[] jarg3);
  /**
   * Sends the short[] input with its int length. The int[] argument and the two further short[]
   * buffers give the native side room to write data and counts back.
   */
  public final static native int worm_DataTransact(long jarg1, WORM_CONTEXT jarg1_, short[] jarg2, int jarg3, short[] jarg4, int[] jarg5, short[] jarg6, int jarg7);
  /**
   * Small and Tiny share DataTransact's exact parameter list, so a caller can switch between the
   * three without changing its arguments.
   */
  public final static native int worm_DataTransactSmall(long jarg1, WORM_CONTEXT jarg1_, short[] jarg2, int jarg3, short[] jarg4, int[] jarg5, short[] jarg6, int jarg7);
  public final static native int worm_DataTransactTiny(long jarg1, WORM_CONTEXT jarg1_, short[] jarg2, int jarg3, short[] jarg4, int[] jarg5, short[] jarg6, int jarg7);
  public final static native int worm_PINLogoff(long jarg1, WORM_CONTEXT jarg1_);
  /**
   * The PIN travels as a short[] of byte values with an explicit int length. PINChange takes the
   * old and the new PIN this way, one after the other.
   */
  public final static native int worm_PINLogin(long jarg1, WORM_CONTEXT jarg1_, short[] jarg2, int jarg3);
  public final static native int worm_PINChange(long jarg1, WORM_CONTEXT jarg1_, short[] jarg2, int jarg3, short[] jarg4, int jarg5);
  /**
   * All three outputs are int[] arguments, written back by the native side.
   */
  public final static native int worm_StoreGetSignatureParameters(long jarg1, WORM_CONTEXT jarg1_, int[] jarg2, int[] jarg3, int[] jarg4);
  /**
   * The signature and the key both come back through a short[] buffer paired with an int[] that
   * the native side writes back.
   */
  public final static native int worm_StoreGetECDSASignature(long jarg1, WORM_CONTEXT jarg1_, short[] jarg2, int[] jarg3, short[] jarg4, int[] jarg5);
  public final static native int worm_StoreGetECDSASignatureKey(long jarg1, WORM_CONTEXT jarg1_, short[] jarg2, int[] jarg3);
}
