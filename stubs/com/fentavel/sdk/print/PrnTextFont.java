// Stand-in for the font choice com.fentavel.sdk.print.PrnTextFont of the smart-POS SDK (written from
// cz.calnora.DeviceZ108); not vendor code.
package com.fentavel.sdk.print;

public enum PrnTextFont {
  MONOSPACE
}
