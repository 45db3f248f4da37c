// Stand-in for the IronSource mediation SDK (ads are not rebuilt here). Called members only.
package com.ironsource.mediationsdk;

/** Keeps the consent the app gives (the SDK has no getter for it; it is kept in a field). */
public class IronSource {
    private static Boolean consent;

    private IronSource() {
    }

    public static void setConsent(boolean given) {
        // Consent is only stored here, unlike the IronSource SDK, which applies it to its mediated
        // ad networks.
        consent = given;
    }
}
