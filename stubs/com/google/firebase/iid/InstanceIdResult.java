// Stand-in for Firebase Instance ID's result: the local id.
package com.google.firebase.iid;

public class InstanceIdResult {

    private final String id;

    InstanceIdResult(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
