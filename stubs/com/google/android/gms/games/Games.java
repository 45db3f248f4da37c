// Stand-in for Google Play services' Games entry point (play-services-games, not served here; it
// also needs the Play services app). Called members only. Games.API needs a signed-in account
// (see GoogleApiClient); the player is the account signed in through the sign-in API.
package com.google.android.gms.games;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.Achievements;

public final class Games {

    public static final Api<Void> API = new Api<>("Games.API", true);
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");
    public static final Achievements Achievements = new Achievements();
    public static final Players Players = new Players();

    private Games() {
    }

    /** Signs the player, that is the signed-in account, out. */
    public static PendingResult<Status> signOut(GoogleApiClient client) {
        return Auth.GoogleSignInApi.signOut(client);
    }
}
