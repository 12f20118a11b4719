// Stand-in for the smart-POS SDK entry com.fentavel.sdk.DriverManager (written from cz.calnora.DeviceZ108); not
// vendor code.
package com.fentavel.sdk;

public class DriverManager {
  private static final DriverManager INSTANCE = new DriverManager();
  private final Sys sys = new Sys();
  private final Printer printer = new Printer(sys);

  public static DriverManager getInstance() {
    return INSTANCE;
  }

  public Sys getBaseSysDevice() {
    return sys;
  }

  public Printer getPrinter() {
    return printer;
  }
}
