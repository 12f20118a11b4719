// Stand-in for the card-reader SDK's start-up com.fenvevo.merchant.reader.api.SumUpState (written from
// cz.calnora.eet.babisjevul.ApplicationEet); not vendor code.
package com.fenvevo.merchant.reader.api;

import android.app.Application;

public class SumUpState {
  static Application application;

  public static void init(Application app) {
    application = app;
  }
}
