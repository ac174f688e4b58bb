package com.google.android.ump;

/** Stand-in for UMP's ConsentRequestParameters: the request carries no settings here. */
public class ConsentRequestParameters {

    private ConsentRequestParameters() {
    }

    public static class Builder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
