/*
 * Holds the constant switch that gates debug logging in the remote-config classes.
 */
package com.ea.fuel.firebase.remoteconfig;

public class Utility {

    public static final boolean DEBUG_ENABLED = false;
}
