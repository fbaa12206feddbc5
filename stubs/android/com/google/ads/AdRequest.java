// Stand-in for com.google.ads.AdRequest (the legacy AdMob SDK, com.google.ads, which no registry
// here serves): a request for an ad, handed to InterstitialAd.loadAd.
package com.google.ads;

public class AdRequest {
}
