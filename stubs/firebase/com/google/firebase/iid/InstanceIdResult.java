// Stand-in for Firebase's InstanceIdResult (not served).
package com.google.firebase.iid;

public interface InstanceIdResult {
    /**
     * Firebase's InstanceIdResult also has getId().
     */
    String getToken();
}
