package com.ea.fuel.crashlytics;

public final class R {

    private R() {}

}
