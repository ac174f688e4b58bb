// Stand-in for Firebase Functions' HttpsCallableResult: the data a callable answers. The
// stand-in's callables all refuse, so none is ever made.
package com.google.firebase.functions;

public class HttpsCallableResult {
    private final Object data;

    HttpsCallableResult(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
