package com.dravozo.wormapi;

public  final class R {
  private R() {

  }
}
