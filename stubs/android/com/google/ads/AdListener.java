// Stand-in for com.google.ads.AdListener (the legacy AdMob SDK, com.google.ads, which no registry
// here serves): what an InterstitialAd tells its host; see InterstitialAd for when.
package com.google.ads;

public interface AdListener {
    /** The ad is loaded and ready to show. */
    void onReceiveAd(Ad ad);

    /** The ad is shown full screen. */
    void onPresentScreen(Ad ad);

    /** The shown ad is closed. */
    void onDismissScreen(Ad ad);
}
