package com.facebook.ads;

/**
 * Stand-in for the Facebook Audience Network SDK (an ad service, not served here): the
 * interstitial's callbacks.
 */
public interface InterstitialAdListener {
    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);

    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
