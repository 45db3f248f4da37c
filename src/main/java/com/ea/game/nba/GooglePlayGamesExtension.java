package com.ea.game.nba;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.achievement.Achievements;

/**
 * Bridges Google Play Games sign-in and achievements to native code through the three native
 * callbacks. The owning activity must forward onStart, onStop and onActivityResult.
 */
public class GooglePlayGamesExtension
implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String SERVER_CLIENT_ID = "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com";
    private static final String LOG_TAG = "GooglePlayGamesExtension";
    private static final boolean verbose = false;

    /**
     * Request codes only need to differ from others the activity uses, since onActivityResult
     * dispatches on them.
     */
    private static final int RC_SIGN_IN = 9876;
    private static final int RC_ACHIEVEMENTS_ID = 42251;

    /**
     * Stored in the activity's private preferences. It is read once at construction, and
     * onSignedIn resets it to false.
     */
    private static final String FORCE_REFRESH_KEY = "GooglePlayGamesExtension.ForceRefreshToken";

    private GoogleApiClient googleApiClient;
    private Activity activity;
    private String userAuthCode = null;
    private boolean isLoginActive = false;
    private boolean isAchievementsLoading = false;

    native void onLoginComplete(String id, String authCode);
    native void onLoginError();
    native void onForceLogout();

    /**
     * [Main Entry Point]  Constructor
     * @param activity
     * @param savedInstanceState
     */
    public GooglePlayGamesExtension(Activity activity, Bundle savedInstanceState)
    {
        this.activity = activity;

        // Every other method assumes construction succeeded; on failure googleApiClient remains
        // null.
        try
        {

            boolean forceCodeForRefreshToken = shouldForceRefresh();
            logInfo("GooglePlayGamesExtension() called. forceCodeForRefreshToken=" + forceCodeForRefreshToken);


            // Configure games sign-in and request a server auth code.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)

                    .requestServerAuthCode(SERVER_CLIENT_ID, forceCodeForRefreshToken)
                    .build();


            googleApiClient = new GoogleApiClient.Builder(activity)
                    .addApi(Games.API)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
        catch (Exception e)
        {
            logError("Error creating Google API client: " + e.toString());
        }
    }

    /**
     * [Main Entry Point] Perform any initialization or side effects that are unsafe to perform in the constuctor.
     */
    public void onStart()
    {
        logInfo("onStart() called.");
        // Optional mode lets the client connect without an account, so no sign-in UI appears at
        // start.
        googleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
    }

    /**
     * [Main Entry Point] Unregister listeners, un-bind services or receivers, or disconnect GoogleApiClients
     */
    public void onStop()
    {
        logInfo("onStop() called.");

        if (googleApiClient.isConnected()) {
            logInfo("disconnecting client.");
            googleApiClient.disconnect();
        }
    }

    /**
     * [Main Entry Point] Handles the results from the sign in and achievements activities.
     * @param requestCode
     * @param responseCode
     * @param intent
     */
    public void onActivityResult(int requestCode, int responseCode, Intent intent)
    {
        logInfo("onActivityResult() called. requestCode=" + requestCode + ", intent=" + intent);

        // sign in result
        if (requestCode == RC_SIGN_IN)
        {
            if (intent != null)
            {
                logInfo("onActivityResult RC_SIGN_IN, responseCode=" + responseCode + ", intent=" + intent);
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
                if (result.isSuccess())
                {
                    onSignedIn(result.getSignInAccount(), null);
                }
                else
                {
                    logError("Sign in failed (" + result.getStatus() + ").");
                    notifyLoginError();
                }
            }
            else
            {
                // The sign-in screen returned no data, as when the player backs out.
                notifyLoginError();
            }
        }
        else if (requestCode == RC_ACHIEVEMENTS_ID) {
            logInfo("onActivityResult RC_ACHIEVEMENTS_ID, responseCode=" + responseCode + ", intent=" + intent);

            // The player signed out from the achievements view
            if (responseCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
                // Native code is told first. Then the cached code is dropped and Google sign-out
                // runs.
                notifyForceLogout();
                disconnect();
            }
        }
    }

    /**
     * [Main Entry Point] connected game api - auth related.
     * @param hint
     */
    @Override
    public void onConnected(final Bundle hint)
    {
        logInfo("onConnected() called.");

        if (googleApiClient.hasConnectedApi(Games.API))
        {
            logInfo("onConnected() has connected Games API.");
            // Silent sign-in runs only while no auth code is cached. Its result arrives later on
            // the callback.
            if (userAuthCode == null)
            {
                logInfo("onConnected() attempting silent sign-in.");

                Auth.GoogleSignInApi.silentSignIn(googleApiClient).setResultCallback(
                        new ResultCallback<GoogleSignInResult>() {
                            @Override
                            public void onResult(GoogleSignInResult result)
                            {
                                // SIGN_IN_REQUIRED is left alone so login() can show the sign-in
                                // UI. Any other failure signs out.
                                if (result.isSuccess())
                                {
                                    // The signed in account is stored in the result.
                                    onSignedIn(result.getSignInAccount(), hint);
                                }
                                else if (CommonStatusCodes.SIGN_IN_REQUIRED != result.getStatus().getStatusCode())
                                {
                                    // Player will need to sign-in explicitly using via UI.
                                    logInfo("Error with silentSignIn: " + result.getStatus());
                                    handleSignOut();
                                }
                            }
                        });
            }
        }
    }

    /**
     * [Main Entry Point]
     * @param cause
     */
    @Override
    public void onConnectionSuspended(int cause)
    {
        logInfo("onConnectionSuspended() called.");
    }

    /**
     * [Main Entry Point]
     * @param result
     */
    @Override
    public void onConnectionFailed(ConnectionResult result)
    {
        logError("GonConnectionFailed called: [result=" + result.getErrorCode() + "].");
        notifyLoginError();
    }

    public void autoLogin()
    {
        logInfo("autoLogin called.");
        login();
    }

    /**
     * [Main Entry Point] Attempts to sign in to Google Play services.
     */
    public void login()
    {
        // Calls are ignored while a sign-in UI is open. The flags are then reset, and
        // isLoginActive is set again only when the UI is launched.
        logInfo("login called.");

        // If the user is already logging in then exit
        if (isLoginActive) return;

        // Login attempted
        clearLoginFlags();

        try
        {
            // Not connected to Games: launch the sign-in UI. Connected with a cached code: resend
            // it. Connected without a code: report an error.
            if (!googleApiClient.hasConnectedApi(Games.API))
            {
                isLoginActive = true;
                handleSignin();
            }
            else if (userAuthCode != null)
            {
                // The id passed to native code is empty on every path.
                notifyLoginComplete("", userAuthCode);
            }
            else
            {
                logError("login with client connected and no userAuthCode.");
                notifyLoginError();
            }
        }
        catch (Exception e)
        {
            logError("Error on login:" + e.toString());
            notifyLoginError();
        }
    }

    /**
     * [Main Entry Point] Signs the user out of Google Play Games.
     */
    public void disconnect()
    {
        logInfo("disconnect() called.");

        // Cached state is cleared first so a later login() cannot resend an old code.
        // handleSignOut acts only when Games is connected, and the client itself stays connected.
        clearLoginFlags();
        clearLoginInfo();
        handleSignOut();
    }

    /**
     * [Main Entry Point] Loads the achievements and then shows the achievements view.
     */
    public void showAchievements()
    {
        logInfo("showAchievements() called.");

        // Prevents a second load, and a second achievements screen, while one load is pending.
        if (isAchievementsLoading)
        {
            return;
        }

        if (!googleApiClient.isConnected())
        {
            logWarn("Game client not connected.  Could not show achievements.");
            return;
        }
        else if (!googleApiClient.hasConnectedApi(Games.API))
        {
            logWarn("Game client not connected to GooglePlayGames account.  Attempting to sign in.");
            isLoginActive = true;
            handleSignin();
            return;
        }

        // Passing true forces a reload from the server instead of cached data.
        try
        {
            // attempt an achievement load request.
            PendingResult<Achievements.LoadAchievementsResult> pendingResult = Games.Achievements
                    .load(googleApiClient, true);

            isAchievementsLoading = true;
            pendingResult.setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>() {

                @Override
                public void onResult(Achievements.LoadAchievementsResult loadResult) {
                    // The screen opens whatever the load status was. Its result returns with
                    // RC_ACHIEVEMENTS_ID.
                    activity.startActivityForResult(Games.Achievements.getAchievementsIntent(googleApiClient), RC_ACHIEVEMENTS_ID);
                    isAchievementsLoading = false;
                }
            });
        }
        catch(Exception e)
        {
            // Any failure is treated as a lost sign-in, and the sign-in UI is launched.
            isLoginActive = true;
            logInfo("Unable to show achievements, attempting to sign in");
            handleSignin();
        }
    }

    /**
     * [Main Entry Point] Update google play achievements
     * @param achId the achievement ID we are updating.
     * @param num the number to update the achievement with
     */
    public void updateAchievement(String achId, final int num)
    {
        logInfo("updateAchievement() called.");

        if (!googleApiClient.isConnected() || !googleApiClient.hasConnectedApi(Games.API))
        {
            logWarn("Game client not connected.  Could not update achievement: " + achId + ", " + num);
            return;
        }

        // num is the total step count to set, not an increment.
        logInfo("Updating google achievement " + achId + ", " + num);

        // you can modify google achievements immediately, as long as you are logged into Google Play Games.
        PendingResult<Achievements.UpdateAchievementResult> statusPendingResult = Games.Achievements
                .setStepsImmediate(googleApiClient, achId, num);

        statusPendingResult
                .setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>() {
                    @Override
                    public void onResult(Achievements.UpdateAchievementResult res) {
                        // The outcome is only logged; native code is not told about failures.
                        logInfo("Code: " + res.getStatus().getStatusCode() + ", Message: "
                                + res.getStatus().getStatusMessage());
                    }
                });
    }

    /**
     * [Main Entry Point] Unlock the assoc. googlePlay achievement.
     * @param achId who to unlock.
     */
    public void unlockAchievement(String achId)
    {
        logInfo("unlockAchievement() called. [achievementId=" + achId + "]");

        if (!googleApiClient.isConnected() || !googleApiClient.hasConnectedApi(Games.API))
        {
            logWarn("Game client not connected.  Could not unlock achievement: " + achId);
            return;
        }

        logInfo("Unlocking google achievement " + achId);

        // you can modify google achievements immediately, as long as you are logged into Google Play Games.
        PendingResult<Achievements.UpdateAchievementResult> statusPendingResult = Games.Achievements
                .unlockImmediate(googleApiClient, achId);

        statusPendingResult
                .setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>() {
                    @Override
                    public void onResult(Achievements.UpdateAchievementResult res) {
                        logInfo("Code: " + res.getStatus().getStatusCode() + ", Message: "
                                + res.getStatus().getStatusMessage());
                    }
                });
    }

    /**
     * [Main Entry Point] Returns the current player ID, or null when the Games API is not connected.
     * @return
     */
    public String getCurrentPlayerId()
    {
        String playerId = null;
        if (googleApiClient.hasConnectedApi(Games.API))
        {
            playerId = Games.Players.getCurrentPlayerId(googleApiClient);
        }

        logInfo("getCurrentPlayerId() called. [playerId=" + playerId + "]");

        return playerId;
    }

    /**
     * [Helper] sign in via Sign-In API.
     * @param googleSignInAccount
     */
    private void onSignedIn(final GoogleSignInAccount googleSignInAccount, Bundle hint)
    {
        // The signed in account is stored in the result.
        logInfo("onSignedIn() called. Sign in successful!");

        // The auth code can be null, which is reported as a login error. The force-refresh
        // preference is cleared either way.
        userAuthCode = googleSignInAccount.getServerAuthCode();
        setForceRefresh(false);

        logInfo("Server auth code [" + userAuthCode + "] retrieved. Login complete.");

        if (userAuthCode != null)
        {
            notifyLoginComplete("", userAuthCode);
        }
        else
        {
            notifyLoginError();
        }
    }

    private void handleSignOut()
    {
        logInfo("handleSignOut() called.");

        // Does nothing unless the Games API is connected.
        if (googleApiClient.hasConnectedApi(Games.API))
        {
            logInfo("signing user out.");

            Games.signOut(googleApiClient);
            Auth.GoogleSignInApi.signOut(googleApiClient);
        }
    }

    private void handleSignin()
    {
        logInfo("handleSignin() called.");

        // The outcome returns through onActivityResult with RC_SIGN_IN.
        Intent intent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        if (intent != null)
        {
            activity.startActivityForResult(intent, RC_SIGN_IN);
        }
    }

    private boolean shouldForceRefresh()
    {
        // getPreferences uses a file private to this activity class, so other activities do not
        // see the flag.
        return activity.getPreferences(Context.MODE_PRIVATE).getBoolean(FORCE_REFRESH_KEY, false);

    }

    private void setForceRefresh(boolean forceRefresh)
    {
        // apply writes asynchronously. The value is next read only when a new instance is
        // constructed.
        activity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean(FORCE_REFRESH_KEY, forceRefresh).apply();
    }

    /**
     * notification to let the user know the login is complete.
     * @param id
     * @param authCode
     */
    private void notifyLoginComplete(String id, String authCode)
    {

        logInfo("notifyLoginComplete() called.");

        // Flags are cleared before the native callback, so native code can call login() again from
        // within it.
        clearLoginFlags();
        onLoginComplete(id, authCode);
    }

    private void notifyLoginError()
    {
        logInfo("notifyLoginError() called.");

        // Also drops the cached auth code, so the next login() cannot resend it.
        clearLoginFlags();
        clearLoginInfo();
        onLoginError();
    }

    /**
     * Nothing local is cleared here; disconnect() does that after this call.
     */
    private void notifyForceLogout()
    {
        // Tell native code to log out
        onForceLogout();
    }

    private void clearLoginInfo()
    {
        logInfo("clearLoginInfo() called.");

        userAuthCode = null;
    }

    private void clearLoginFlags()
    {
        logInfo("clearLoginFlags() called.");

        isLoginActive = false;
    }

    private void logInfo(String s)
    {
        // verbose is false, so these helpers log nothing.
        if (verbose) android.util.Log.i(LOG_TAG, s);
    }

    private void logWarn(String s)
    {
        if (verbose) android.util.Log.w(LOG_TAG, s);
    }

    private void logError(String s)
    {
        if (verbose) android.util.Log.e(LOG_TAG, s);
    }
}
