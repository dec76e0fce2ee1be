package com.google.android.gms.ads;

/** Stand-in: an ad request; it carries nothing. */
public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
