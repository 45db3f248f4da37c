// Stand-in for Google Play services' GoogleSignInOptions (play-services-auth), which needs the
// Play services app (not on this host). Called members only. The options hold what was asked
// for; the stand-in sign-in service signs in whatever account its result intent carries.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleSignInOptions {

    /**
     * No id is requested here, unlike the real DEFAULT_SIGN_IN, which requests the user id and
     * basic profile.
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN =
            new GoogleSignInOptions(Collections.emptyList(), false, null, false);
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions(
            List.of(new Scope("https://www.googleapis.com/auth/games_lite")), false, null, false);

    private final List<Scope> scopes;
    private final boolean idRequested;
    private final String serverClientId;
    private final boolean forceCodeForRefreshToken;

    private GoogleSignInOptions(List<Scope> scopes, boolean idRequested, String serverClientId,
            boolean forceCodeForRefreshToken) {
        this.scopes = List.copyOf(scopes);
        this.idRequested = idRequested;
        this.serverClientId = serverClientId;
        this.forceCodeForRefreshToken = forceCodeForRefreshToken;
    }

    public static final class Builder {

        private final List<Scope> scopes;
        private boolean idRequested;
        private String serverClientId;
        private boolean forceCodeForRefreshToken;

        public Builder(GoogleSignInOptions options) {
            scopes = new ArrayList<>(options.scopes);
            idRequested = options.idRequested;
            serverClientId = options.serverClientId;
            forceCodeForRefreshToken = options.forceCodeForRefreshToken;
        }

        public Builder requestScopes(Scope scope, Scope... scopes) {
            this.scopes.add(scope);
            Collections.addAll(this.scopes, scopes);
            return this;
        }

        public Builder requestId() {
            idRequested = true;
            return this;
        }

        /**
         * Any serverClientId is taken here, even an empty one; the real builder refuses an empty
         * id or a second, different one.
         */
        public Builder requestServerAuthCode(String serverClientId, boolean forceCodeForRefreshToken) {
            this.serverClientId = serverClientId;
            this.forceCodeForRefreshToken = forceCodeForRefreshToken;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(scopes, idRequested, serverClientId, forceCodeForRefreshToken);
        }
    }
}
