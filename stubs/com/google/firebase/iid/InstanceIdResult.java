// Stand-in for Firebase Instance ID's result type, which is not served here.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
