// Stand-in for com.google.ads.Ad (the legacy AdMob SDK, com.google.ads, which no registry here
// serves): the ad an AdListener hears about.
package com.google.ads;

public interface Ad {
    boolean isReady();
}
