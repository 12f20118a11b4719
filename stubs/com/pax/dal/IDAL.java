// Stand-in for the terminal's device-access interface com.pax.dal.IDAL (written from cz.calnora.DevicePax); not
// vendor code.
package com.pax.dal;

public interface IDAL {
  IPrinter getPrinter();
}
