// Stand-in for Firebase Functions' HttpsCallableReference: the app calls only verifyPurchase,
// and every call fails, refusing whatever token it is given.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class HttpsCallableReference {

    HttpsCallableReference() {
    }

    public Task<HttpsCallableResult> call(Object data) {
        return Tasks.forException(new Exception("PERMISSION_DENIED: purchase not verified"));
    }
}
