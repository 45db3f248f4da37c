package com.ea.NimbleIdentity;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
