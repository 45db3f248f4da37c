package com.ea.fuel.video;

public final class R
{
    private R() {}
}
