/*
 * Stand-in for Firebase's InstanceIdResult (com.google.firebase.iid): the token FirebaseInstanceId
 * issues.
 */
package com.google.firebase.iid;

public class InstanceIdResult {

    private final String mToken;

    InstanceIdResult(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }
}
