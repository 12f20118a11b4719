// Stand-in for the read callback type net.posprinter.posprinterface.IDataCallback of the printer SDK (written from
// cz.calnora.PrinterP502a, which only passes it on); not vendor code. No member is called.
package net.posprinter.posprinterface;

public interface IDataCallback {
}
