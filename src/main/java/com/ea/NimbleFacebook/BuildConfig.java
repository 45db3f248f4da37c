package com.ea.NimbleFacebook;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
