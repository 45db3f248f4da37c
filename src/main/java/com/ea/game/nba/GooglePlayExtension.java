/*
 * Bridges Google Sign-In and Google Play Games for the host activity and reports the outcome to
 * native engine code through the native callbacks. Two clients are kept. authClient handles
 * sign-in and yields a user id, server auth code and ID token. gamesClient, with this object as
 * its listener, is connected after a successful sign-in. login or autoLogin lead to
 * handleSignInResult, which connects gamesClient; onConnected, onConnectionFailed or a resolution
 * result through onActivityResult then end in onLoginComplete or onLoginError. The host must
 * forward onStart, onStop and onActivityResult, and the three login flags tell each callback which
 * phase is active.
 */
package com.ea.game.nba;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.achievement.Achievements;

public class GooglePlayExtension implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    
    // Logging
    private static final String LOG_TAG = "GooglePlayExtension";
    /**
     * Because this is false, logInfo, logWarn and logError write nothing.
     */
    private static final boolean verbose = false;
    
    // Identifiers, tokens, keys
    private static final int RC_ACHIEVEMENTS_ID = 42230;
    private static final int RC_AUTH_ID = 42248;
    private static final int RC_GAMES_ID = 42249;
    /**
     * Passed to requestServerAuthCode so that a successful sign-in carries a server auth code,
     * which is stored in token.
     */
    private static final String SERVER_CLIENT_ID = "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com";

    // App context/activity
    private Activity activity;

    // Google API clients
    private GoogleApiClient authClient;
    /**
     * Has this object as its connection listener, so its connect calls end in onConnected or
     * onConnectionFailed.
     */
    private GoogleApiClient gamesClient;

    // Login params
    private String userId;
    /**
     * token holds the server auth code and id holds the ID token. Both are "" when the account
     * lacks them and null after clearLoginInfo.
     */
    private String token;
    private String id;

    // State flags
    private boolean isAutoLoginActive = false;
    private boolean isLoginActive = false;
    private boolean isLoginResolutionActive = false;

    // Async Call tracking
    private PendingResult<Achievements.LoadAchievementsResult> pendingLoadAchievementsResult = null;

    /**
     * Builds both clients without connecting them; connection starts in onStart.
     */
    public GooglePlayExtension(Activity activity, Bundle savedInstanceState) {
        this.activity = activity;
        createApiClient(false);
    }
    /**
     * forceRefreshToken is passed to requestServerAuthCode and is true only when rebuilding after
     * sign-out or a failed auto-login. The sign-in options ask for the games scope and the account
     * id.
     */
    private void createApiClient(boolean forceRefreshToken) {
        try {
            // Create Google _signin_ client
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestScopes(new Scope("https://www.googleapis.com/auth/games"))
                    .requestId()
                    .requestServerAuthCode(SERVER_CLIENT_ID, forceRefreshToken)
                    .build();
            // Disconnects and replaces any earlier clients. A rebuilt client stays unconnected until
            // the next onStart, so autoLogin reports an error until then.
            if (authClient != null) {
                authClient.disconnect();
            }
            if (gamesClient != null) {
                gamesClient.disconnect();
            }
            authClient = new GoogleApiClient.Builder(activity)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();

            // Also store separate Google Play _games_ client
            gamesClient = new GoogleApiClient.Builder(activity)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(Games.API)
                    .addScope(Games.SCOPE_GAMES)
                    .build();
        } catch (Exception e) {
            logError("Error creating Google API client: " + e.toString());
        }
    }

    /**
     * Lifecycle
     */
    public void onStart() {
        // gamesClient is connected only when userId is non-null, that is after a successful
        // sign-in that has not since been cleared by disconnect or a login error.
        logInfo("Connecting...");

        if (authClient != null) {
            authClient.connect();
            if (userId != null && gamesClient != null) {
                gamesClient.connect();
            }
        }
    }
    /**
     * gamesClient is disconnected only inside the authClient check, and only if it is currently
     * connected.
     */
    public void onStop() {
        logInfo("Disconnecting...");

        if (authClient != null) {
            authClient.disconnect();

            if (gamesClient != null && gamesClient.isConnected()) {
                gamesClient.disconnect();
            }
        }
    }
    /**
     * Login / Logout
     */
    public void login() {
        // Clears stale phase flags first so that callbacks from an earlier attempt are not taken
        // as part of this login.
        clearLoginFlags();

        // Present login UI (the result is returned via onActivityResult)
        Intent loginIntent = null;
        // If building the sign-in intent throws, loginIntent stays null and the engine receives
        // onLoginError instead of a UI.
        try {
            loginIntent = Auth.GoogleSignInApi.getSignInIntent(authClient);
        } catch (Exception e) {
            logError("Error during login for Google API client: " + e.toString());
        }

        // Start the intent to perform login
        if (loginIntent != null) {
            logInfo("Logging in...");
            activity.startActivityForResult(loginIntent, RC_AUTH_ID);
        } else {
            logError("Login failed. Invalid sign-in intent.");
            notifyLoginError();
        }
    }

    public void autoLogin() {
        // isAutoLoginActive is set after clearing so that notifyLoginError knows to rebuild the
        // clients with a forced token refresh.
        clearLoginFlags();

        isAutoLoginActive = true;
        if (authClient != null && authClient.isConnected()) {
            logInfo("Attempting auto-login...");

            try {
                // A cached sign-in is handled at once. Otherwise handleSignInResult runs later
                // from the result callback.
                OptionalPendingResult<GoogleSignInResult> pendingResult = Auth.GoogleSignInApi.silentSignIn(authClient);
                if (pendingResult.isDone()) {
                    handleSignInResult(pendingResult.get());
                } else {
                    pendingResult.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                        @Override
                        public void onResult(GoogleSignInResult googleSignInResult) {
                            handleSignInResult(googleSignInResult);
                        }
                    });
                }
            } catch (Exception e) {
                logError("Error during auto-login for Google API client: " + e.toString());
                notifyLoginError();
            }
        } else {
            logInfo("Cannot auto-login. Google API client not connected.");
            notifyLoginError();
        }
    }

    /**
     * Clears login state, signs out of Games, then signs out of sign-in and rebuilds both clients
     * with forceRefreshToken true. The rebuild runs in the sign-out callback so that it follows
     * the completed sign-out.
     */
    public void disconnect() {
        clearLoginFlags();
        clearLoginInfo();

        if (gamesClient != null && gamesClient.isConnected()) {
            try {
                Games.signOut(gamesClient);
            } catch (Exception e) {
                logError("Error signing out of Games: " + e.toString());
            }
        }

        // Sign out of the API and force a token refresh
        if (authClient != null && authClient.isConnected()) {
            try {
                Auth.GoogleSignInApi.signOut(authClient)
                        .setResultCallback(new ResultCallback<Status>() {
                            @Override
                            public void onResult(Status status) {
                                createApiClient(true);
                            }
                        });
            } catch (Exception e) {
                logError("Failed to disconnect: " + e.toString());
            }
        } else {
            createApiClient(true);
        }
    }

    /**
     * Achievements
     */
    public void showAchievements() {
        // If we already have a pending achievement result then check to see if it was cancelled
        if (pendingLoadAchievementsResult != null) {
            if (pendingLoadAchievementsResult.isCanceled()) {
                pendingLoadAchievementsResult = null;
            } else {
                // We already have a pending load achievements call in progress so no sense in
                // trying another one.  Might as well bail here
                return;
            }
        }

        // An unconnected client is not loaded from; the sign-in that validation starts comes first.
        if (!validateGamesClient("gamesClient is not connected, attempt to connect before proceeding to load achievements")) {
            return;
        }

        try {
            // The true argument forces a reload from the server instead of using cached data.
            pendingLoadAchievementsResult = Games.Achievements.load(gamesClient, true);
            pendingLoadAchievementsResult.setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>() {
                @Override
                public void onResult(Achievements.LoadAchievementsResult result) {
                    if (result != null && result.getStatus().isSuccess()) {
                        try {
                            // The achievements UI result returns through onActivityResult with
                            // RC_ACHIEVEMENTS_ID.
                            activity.startActivityForResult(Games.Achievements.getAchievementsIntent(gamesClient), RC_ACHIEVEMENTS_ID);
                        } catch (Exception e) {
                            logError("failed to find activity!  This usually indicates the GPG app is out of date or the user has disabled it.  Try signing in again.");
                            notifyForceLogout();
                            // When the achievements UI cannot be started, the engine is told of a
                            // forced logout and local state is cleared.
                            disconnect();
                        }
                    } else {
                        logError("failed to load achievements (" + result.getStatus() + ")");
                    }

                    // Clear out the pending result
                    pendingLoadAchievementsResult = null;
                    result.release();
                }
            });
        } catch (Exception e) {
            logWarn("Exception caught in showAchievements: " + e.getMessage());

            // Cancels and drops any partly started load, then restarts the whole sign-in through
            // disconnect and login.
            if (pendingLoadAchievementsResult != null) {
                if(!pendingLoadAchievementsResult.isCanceled()) {
                    pendingLoadAchievementsResult.cancel();
                }
                pendingLoadAchievementsResult = null;
            }
            disconnect();
            login();
        }
    }
    /**
     * The result of validateGamesClient is ignored; it may start a disconnect and login, while the
     * connected check below still decides whether the update is sent. Otherwise the update is
     * dropped with a warning. The server status is only logged.
     */
    public void updateAchievement(final String achievementId, int steps) {
        validateGamesClient("gamesClient is not connected, attempt to connect before proceeding to update achievement");

        logInfo("Updating google achievement " + achievementId + ", " + steps);

        if (gamesClient != null && gamesClient.isConnected()) {
            Games.Achievements.setStepsImmediate(gamesClient, achievementId, steps)
                    .setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>() {
                        @Override
                        public void onResult(Achievements.UpdateAchievementResult result) {
                            logInfo("Code: " + result.getStatus().getStatusCode() + ", Message: " + result.getStatus().getStatusMessage());
                        }
                    });
        } else {
            logWarn("No game client.  Could not update achievement: " + achievementId + ", " + steps);
        }
    }
    /**
     * Follows the same pattern as updateAchievement: validation may restart sign-in, the send
     * happens only on a connected client, and the result is only logged.
     */
    public void unlockAchievement(final String achievementId) {
        validateGamesClient("gamesClient is not connected, attempt to connect before proceeding to update achievement");

        logInfo("Unlocking google achievement " + achievementId);

        if (gamesClient != null && gamesClient.isConnected()) {
            Games.Achievements.unlockImmediate(gamesClient, achievementId)
                    .setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>() {
                        @Override
                        public void onResult(Achievements.UpdateAchievementResult result) {
                            logInfo("Code: " + result.getStatus().getStatusCode() + ", Message: " + result.getStatus().getStatusMessage());
                        }
                    });
        } else {
            logWarn("No game client.  Could not unlock achievement: " + achievementId);

        }
    }

    /**
     * State tracking
     */
    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        logInfo("requestCode = " + requestCode + ", responseCode = " + responseCode);

        try {
            if (requestCode == RC_AUTH_ID) {
                // We've logged in or cancelled - either way pass to canonical signin parser
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                handleSignInResult(result);
            } else if (requestCode == RC_GAMES_ID) {
                // Login-time activity being resolved
                isLoginResolutionActive = false;
                // After a successful resolution, reconnecting lets onConnected complete the login,
                // since isLoginActive is still set.
                if (responseCode == Activity.RESULT_OK && gamesClient != null) {
                    gamesClient.connect();
                } else if (isLoginActive) {
                    notifyLoginError();
                } else {
                    clearLoginFlags();
                }
            } else if ((requestCode == RC_ACHIEVEMENTS_ID) && (responseCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED)) {
                notifyForceLogout();
                disconnect();
            }
        } catch (Exception e) {
            logWarn("Exception caught in onActivityResult: " + e.getMessage());
            if (isLoginActive) {
                notifyLoginError();
            } else {
                clearLoginFlags();
            }
        }
    }

    /**
     * Connection callbacks
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        if (isLoginActive) {
            notifyLoginComplete(id, token);
        }
    }
    /**
     * Returns the signed-in account id, "" if the account had none, or null when no one is signed
     * in.
     */
    public String getCurrentPlayerId() {
        return userId;
    }
    @Override
    public void onConnectionSuspended(int cause) {
        logInfo("Games connection suspended.");
    }
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if (isLoginResolutionActive) {
            // Connection failed in login
            logInfo("Connection failed during Games login resolution. Ignoring.");
        } else if (isLoginActive && connectionResult != null && connectionResult.hasResolution()) {
            // Connection failure during login is caused by unauthenticated user
            // Resolution listed so resolve
            logError("Games connection failed (" + connectionResult.getErrorCode() + "). Attempting to resolve...");
            try {
                connectionResult.startResolutionForResult(activity, RC_GAMES_ID);
                // The flag is set only after the UI has started, so a throwing start leaves it
                // false and goes to the catch block.
                isLoginResolutionActive = true;
            } catch (Exception e) {
                logError("Games connection resolution failed.");
                notifyLoginComplete(id, token);
            }
        } else {
            logError("Games connection failed (" + connectionResult.getErrorCode() + "). Cannot resolve.");
            if (isLoginActive) {
                notifyLoginComplete(id, token);
            } else {
                clearLoginFlags();
            }
        }
    }

    /**
     * Helpers
     */
    private boolean validateGamesClient(String message) {
        if (gamesClient != null && !gamesClient.isConnected()) {
            logWarn(message);
            disconnect();
            login();
            return false;
        }
        return true;
    }
    private void handleSignInResult(GoogleSignInResult result) {
        try {
            // On success, missing account fields become "" so that native code never receives
            // null. If gamesClient is already connected, login completes at once. Otherwise
            // isLoginActive is set and completion waits for onConnected or onConnectionFailed.
            if (result.isSuccess()) {
                // Got user - notify native code
                GoogleSignInAccount signInAccount = result.getSignInAccount();
                userId = signInAccount.getId();
                if(userId == null) {
                    userId = "";
                }
                token = signInAccount.getServerAuthCode();
                if(token == null) {
                    token = "";
                }
                id = signInAccount.getIdToken();
                if(id == null) {
                    id = "";
                }

                logInfo("Login successful for user [" + userId + "]. Connecting to Google Play Games...");

                // Connect to _games_ client if necessary
                if (gamesClient != null && !gamesClient.isConnected()) {
                    isLoginActive = true;
                    gamesClient.connect();
                } else {
                    notifyLoginComplete(id, token);
                }
            } else {
                logInfo("Login failed (" + result.getStatus().getStatusCode() + ").");
                notifyLoginError();
            }
        } catch (Exception e) {
            logError("handleSignInResult failed.");
            notifyLoginError();
        }
    }

    /**
     * Notifications to engine
     */
    private void notifyLoginComplete(String id, String token) {
        // Only the flags are cleared; userId is kept so that onStart reconnects gamesClient next
        // time.
        onLoginComplete(id, token);
        clearLoginFlags();
    }
    private void notifyLoginError() {
        // If auto-login failed, then we need to rebuild the client API to force a re-fetch of the token
        if (isAutoLoginActive) {
            logInfo("Auto-login failed. Rebuilding client API to force refresh token.");
            createApiClient(true);
        }

        onLoginError();
        clearLoginFlags();
        clearLoginInfo();
        // Cancelling the in-flight achievements load lets the next showAchievements start a fresh
        // one.
        if (pendingLoadAchievementsResult != null) {
            pendingLoadAchievementsResult.cancel();
            pendingLoadAchievementsResult = null;
        }
    }
    private void notifyForceLogout() {
        onForceLogout();
    }

    /**
     * Setting userId to null also stops onStart from connecting gamesClient.
     */
    private void clearLoginInfo() {
        userId = null;
        token = null;
        id = null;
    }
    private void clearLoginFlags() {
        isAutoLoginActive = false;
        isLoginActive = false;
        isLoginResolutionActive = false;
    }
    private void logInfo(String message) {
        if (verbose) {
            Log.i(LOG_TAG, message);
        }
    }
    private void logWarn(String message) {
        if (verbose) {
            Log.w(LOG_TAG, message);
        }
    }
    private void logError(String message) {
        if (verbose) {
            Log.e(LOG_TAG, message);
        }
    }

    /**
     * Callbacks to engine
     */
    native void onLoginComplete(String idString, String tokenString);
    native void onLoginError();
    native void onForceLogout();
}
