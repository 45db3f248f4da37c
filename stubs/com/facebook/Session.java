// Stand-in for the Facebook SDK 3 session (Facebook sign-in is not rebuilt here). Called members
// only: the active session is open from its first use, and a request for new read permissions
// grants them and reports the token update to the request's callback.
package com.facebook;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class Session {
    private static Session activeSession;

    private final List<String> permissions = new ArrayList<>();
    private SessionState state = SessionState.OPENED;

    private Session() {
    }

    public static synchronized Session getActiveSession() {
        // The SDK returns null until a session is set; this one opens a session on first call.
        if (activeSession == null) {
            activeSession = new Session();
        }
        return activeSession;
    }

    public synchronized SessionState getState() {
        return state;
    }

    public synchronized boolean isPermissionGranted(String permission) {
        return permissions.contains(permission);
    }

    /**
     * Grants all of them at once and calls back synchronously; the SDK asks the user first.
     */
    public void requestNewReadPermissions(NewPermissionsRequest request) {
        synchronized (this) {
            for (String permission : request.permissions) {
                if (!permissions.contains(permission)) {
                    permissions.add(permission);
                }
            }
            state = SessionState.OPENED_TOKEN_UPDATED;
        }
        if (request.callback != null) {
            request.callback.call(this, state, null);
        }
    }

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static final class NewPermissionsRequest {
        private final List<String> permissions;
        private StatusCallback callback;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.permissions = new ArrayList<>(permissions);
        }

        public NewPermissionsRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }
}
