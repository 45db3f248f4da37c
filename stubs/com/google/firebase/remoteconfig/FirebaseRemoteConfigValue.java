// Stand-in for Firebase Remote Config's parameter value (its servers cannot be had here and
// `firebase-config` is not served). Called members only.
package com.google.firebase.remoteconfig;

public interface FirebaseRemoteConfigValue {
    String asString();
}
