// Stand-in for the system device com.fentavel.sdk.Sys of the smart-POS SDK (written from cz.calnora.DeviceZ108); not
// vendor code. sdkInit returns 0 once it has run; the stand-in device is powered.
package com.fentavel.sdk;

public class Sys {
  boolean initialized;

  public int sdkInit() {
    initialized = true;
    return 0;
  }

  public void sysPowerOn() {
  }
}
