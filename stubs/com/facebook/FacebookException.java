// Stand-in for the Facebook SDK 3 error type (Facebook sign-in and social are not rebuilt here).
// Called members only.
package com.facebook;

public class FacebookException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public FacebookException(String message) {
        super(message);
    }
}
