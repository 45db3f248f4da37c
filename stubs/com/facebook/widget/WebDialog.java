// Stand-in for the Facebook SDK 3 web dialog (Facebook social is not rebuilt here). Called
// members only: a plain dialog that shows the action and its parameters; OK completes with the
// parameters, Cancel (or any other dismissal) completes with FacebookOperationCanceledException.
package com.facebook.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;

import java.util.Set;
import java.util.TreeSet;

public class WebDialog extends AlertDialog {
    private final OnCompleteListener listener;
    private boolean completed;

    private WebDialog(Context context, String action, final Bundle params, OnCompleteListener listener) {
        super(context);
        this.listener = listener;
        setTitle(action);
        StringBuilder text = new StringBuilder();
        Set<String> keys = new TreeSet<>(params.keySet());
        for (String key : keys) {
            text.append(text.length() > 0 ? "\n" : "").append(key).append(": ").append(params.get(key));
        }
        setMessage(text.toString());
        setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Completes with a copy of the parameters that were sent; the SDK's dialog
                // completes with the values its web page returns.
                complete(new Bundle(params), null);
            }
        });
        setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                complete(null, new FacebookOperationCanceledException("User canceled the dialog"));
            }
        });
    }

    @Override
    public void dismiss() {
        complete(null, new FacebookOperationCanceledException("User canceled the dialog"));
        super.dismiss();
    }

    private void complete(Bundle values, FacebookException error) {
        if (completed) {
            return;
        }
        completed = true;
        if (listener != null) {
            listener.onComplete(values, error);
        }
    }

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    public static class Builder {
        private final Context context;
        private final String action;
        private final Bundle params;
        private OnCompleteListener listener;

        /** Like the real one, it needs an open session. */
        public Builder(Context context, Session session, String action, Bundle params) {
            if (session == null || (session.getState() != SessionState.OPENED
                    && session.getState() != SessionState.OPENED_TOKEN_UPDATED)) {
                throw new FacebookException("Attempted to use a Session that was not open.");
            }
            this.context = context;
            this.action = action;
            this.params = params == null ? new Bundle() : new Bundle(params);
        }

        public Builder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(context, action, params, listener);
        }
    }
}
