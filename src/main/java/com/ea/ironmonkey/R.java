package com.ea.ironmonkey;

/** Wrapper for R class */
public final class R {
    private  R() { /* cannot be instantiated */ }
}
