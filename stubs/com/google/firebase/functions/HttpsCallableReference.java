// Stand-in for Firebase Functions' HttpsCallableReference: every call fails. verifyPurchase
// refuses whatever token it is given; any other name is an unknown function.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class HttpsCallableReference {
    private final String region;
    private final String name;

    HttpsCallableReference(String region, String name) {
        this.region = region;
        this.name = name;
    }

    public Task<HttpsCallableResult> call(Object data) {
        final String reason = "verifyPurchase".equals(name)
                ? "PERMISSION_DENIED: purchase not verified"
                : "NOT_FOUND: no function " + name + " in " + region;
        return Tasks.forException(new Exception(reason));
    }
}
