package com.facebook.ads;

/**
 * Stand-in for the Facebook Audience Network SDK (an ad service, not served here): why no ad came.
 */
public class AdError {
    public static final AdError NO_FILL = new AdError();
}
