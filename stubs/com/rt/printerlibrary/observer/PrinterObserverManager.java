// Stand-in for com.rt.printerlibrary.observer.PrinterObserverManager of the thermal-printer library (written from cz.calnora.DeviceImachine, DeviceImachineSerial
// and DeviceImachineUsb). Not vendor code.
package com.rt.printerlibrary.observer;

import com.rt.printerlibrary.connect.PrinterInterface;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps one shared observer list, and notifyState calls each state callback in order; read-message
 * callbacks are never sent.
 */
public class PrinterObserverManager {
  private static final PrinterObserverManager INSTANCE = new PrinterObserverManager();
  private final List<PrinterObserver> observers = new CopyOnWriteArrayList<>();

  public static PrinterObserverManager getInstance() {
    return INSTANCE;
  }

  public void add(PrinterObserver observer) {
    observers.add(observer);
  }

  public void remove(PrinterObserver observer) {
    observers.remove(observer);
  }

  public void notifyState(PrinterInterface printerInterface, int state) {
    for (PrinterObserver o : observers) o.printerObserverCallback(printerInterface, state);
  }
}
