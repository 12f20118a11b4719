// Stand-in for the card-reader SDK's com.fenvevo.reader.core.CardReaderHelper (written from its only caller,
// com.fenvevo.reader.core.model.Reader); not vendor code. A PIN+ reader's variant is told by the Bluetooth service
// UUID it announces. The device's own UUIDs are not in this project: the stand-in's two are its own assumption
// (the name-based UUIDs of "pin+ csr" and "pin+ wuble"), no published values.
package com.fenvevo.reader.core;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class CardReaderHelper {
  private static final UUID PIN_PLUS_CSR_SERVICE = UUID.nameUUIDFromBytes("pin+ csr".getBytes(StandardCharsets.US_ASCII));
  private static final UUID PIN_PLUS_WUBLE_SERVICE = UUID.nameUUIDFromBytes("pin+ wuble".getBytes(StandardCharsets.US_ASCII));

  private CardReaderHelper() {}

  public static boolean isPinPlusCSR(UUID serviceUUID) {
    return PIN_PLUS_CSR_SERVICE.equals(serviceUUID);
  }

  public static boolean isPinPlusWuble(UUID serviceUUID) {
    return PIN_PLUS_WUBLE_SERVICE.equals(serviceUUID);
  }
}
