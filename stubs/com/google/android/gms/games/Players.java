// Stand-in for Google Play services' Players API (play-services-games, not served here). Called
// members only. The current player is the account signed in through the sign-in API.
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Players {

    Players() {
    }

    /** The signed-in account's id, or null unless the client is connected to Games.API. */
    public String getCurrentPlayerId(GoogleApiClient client) {
        if (!client.hasConnectedApi(Games.API)) {
            return null;
        }
        return GoogleSignInApi.signedInAccount().getId();
    }
}
