// Stand-in for the connect listener net.posprinter.IConnectListener of the printer SDK (written from
// cz.calnora.PrinterP502a); not vendor code. Status 1: connected, 4: disconnected.
package net.posprinter;

public interface IConnectListener {
  void onStatus(int status, String connectInfo, String message);
}
