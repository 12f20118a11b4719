// Stand-in for the status callback type net.posprinter.posprinterface.IStatusCallback of the printer SDK (written
// from cz.calnora.PrinterP502a, which only passes it on); not vendor code. No member is called.
package net.posprinter.posprinterface;

public interface IStatusCallback {
}
