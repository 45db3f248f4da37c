// Stand-in for Google Play services' GoogleApiClient (play-services-base), which needs the Play
// services app (not on this host). Called members only.
//
// connect() reports to the client's callbacks before it returns: onConnected, or, when an API
// that needs an account (Games.API) was added and no account has signed in through the sign-in
// API, onConnectionFailed with ConnectionResult.SIGN_IN_REQUIRED (no resolution) and the client
// stays disconnected. connect(SIGN_IN_MODE_OPTIONAL) always connects; an API that needs an account
// then counts as connected (hasConnectedApi) only while an account is signed in.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public final class GoogleApiClient {

    private static final int SIGN_IN_MODE_REQUIRED = 1;
    public static final int SIGN_IN_MODE_OPTIONAL = 2;

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {

        private final List<Api<?>> apis = new ArrayList<>();
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        /**
         * The context is ignored here; the real builder keeps it to reach Play services.
         */
        public Builder(Context context) {
        }

        public Builder addApi(Api<?> api) {
            apis.add(api);
            return this;
        }

        /** The options are accepted as given; no stand-in service reads them. */
        public <O> Builder addApi(Api<O> api, O options) {
            apis.add(api);
            return this;
        }

        /** The scope is accepted as given; no stand-in service reads it. */
        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final List<Api<?>> apis;
    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private boolean connected;

    private GoogleApiClient(Builder builder) {
        apis = List.copyOf(builder.apis);
        callbacks = List.copyOf(builder.callbacks);
        failedListeners = List.copyOf(builder.failedListeners);
    }

    public void connect() {
        connect(SIGN_IN_MODE_REQUIRED);
    }

    /** Does nothing while connected. */
    public void connect(int signInMode) {
        if (connected) {
            return;
        }
        if (signInMode != SIGN_IN_MODE_OPTIONAL && needsAccount() && !signedIn()) {
            ConnectionResult failure = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED);
            for (OnConnectionFailedListener listener : failedListeners) {
                listener.onConnectionFailed(failure);
            }
            return;
        }
        connected = true;
        // The callbacks run on the calling thread before connect returns; the real client connects
        // in the background and calls back later.
        for (ConnectionCallbacks callback : callbacks) {
            callback.onConnected(null);
        }
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean hasConnectedApi(Api<?> api) {
        return connected && apis.contains(api) && (!api.needsAccount() || signedIn());
    }

    private boolean needsAccount() {
        for (Api<?> api : apis) {
            if (api.needsAccount()) {
                return true;
            }
        }
        return false;
    }

    private static boolean signedIn() {
        return GoogleSignInApi.signedInAccount() != null;
    }
}
