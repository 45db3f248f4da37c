package com.ea.fuel.devicemetrics;

public final class R {

  private R() {}

}
