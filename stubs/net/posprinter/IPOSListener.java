// Stand-in for the listener type net.posprinter.IPOSListener of the printer SDK (written from cz.calnora.PrinterP502a,
// which only passes it on); not vendor code. No member is called.
package net.posprinter;

public interface IPOSListener {
}
