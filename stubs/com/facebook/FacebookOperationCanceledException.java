// Stand-in for the Facebook SDK 3 cancel error (Facebook sign-in and social are not rebuilt
// here). Called members only.
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {
    private static final long serialVersionUID = 1L;

    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}
