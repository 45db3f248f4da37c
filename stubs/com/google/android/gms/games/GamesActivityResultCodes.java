// Stand-in for Google Play services' GamesActivityResultCodes (play-services-games, not served
// here). Called members only.
package com.google.android.gms.games;

public final class GamesActivityResultCodes {

    /** The result a games screen (e.g. achievements) gives when the player signed out there. */
    public static final int RESULT_RECONNECT_REQUIRED = 10001;

    private GamesActivityResultCodes() {
    }
}
