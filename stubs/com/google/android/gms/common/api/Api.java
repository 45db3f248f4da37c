// Stand-in for Google Play services' Api (play-services-base), which needs the Play services app
// (not on this host). Called members only: an API is a name, and whether it needs a signed-in
// account to connect. O is the type of the options given with it to GoogleApiClient.Builder.
package com.google.android.gms.common.api;

public final class Api<O> {

    private final String name;
    private final boolean needsAccount;

    public Api(String name, boolean needsAccount) {
        this.name = name;
        this.needsAccount = needsAccount;
    }

    boolean needsAccount() {
        return needsAccount;
    }

    @Override
    public String toString() {
        return name;
    }
}
