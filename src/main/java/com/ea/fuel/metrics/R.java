package com.ea.fuel.metrics;

public final class R {
    private R() {}
}
