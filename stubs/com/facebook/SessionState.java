// Stand-in for the Facebook SDK 3 session states (Facebook sign-in is not rebuilt here).
// Called members only: the stand-in's session is open, and a granted request updates its token.
package com.facebook;

public enum SessionState {
    OPENED,
    OPENED_TOKEN_UPDATED
}
