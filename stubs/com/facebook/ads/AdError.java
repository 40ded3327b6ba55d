package com.facebook.ads;

/**
 * Stand-in for the Facebook Audience Network SDK (an ad service, not served here): why no ad came.
 */
public class AdError {
    public static final AdError NO_FILL = new AdError(1001, "No fill");

    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return code + " " + message;
    }
}
