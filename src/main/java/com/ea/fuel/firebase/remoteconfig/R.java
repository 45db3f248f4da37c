package com.ea.fuel.firebase.remoteconfig;

public final class R {
    private R() {}
}
