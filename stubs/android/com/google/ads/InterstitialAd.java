// Stand-in for com.google.ads.InterstitialAd (the legacy AdMob SDK, com.google.ads, which no
// registry here serves and whose ad network these machines can't reach). No ad is fetched: a load
// completes on the main thread's next turn (onReceiveAd), unless stopLoading comes first; show()
// presents the loaded ad (onPresentScreen) and, as there is no ad screen to stay on, closes it on
// the next turn (onDismissScreen). A shown ad is spent: isReady() is false until the next load.
package com.google.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener listener;
    private boolean ready;

    private final Runnable loaded = new Runnable() {
        @Override
        public void run() {
            ready = true;
            if (listener != null) {
                listener.onReceiveAd(InterstitialAd.this);
            }
        }
    };

    private final Runnable dismissed = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onDismissScreen(InterstitialAd.this);
            }
        }
    };

    public InterstitialAd(Activity activity, String adUnitId) {
        // No ad network to ask: the activity and the ad unit are not needed.
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        handler.removeCallbacks(loaded);
        if (!ready) {
            handler.post(loaded);
        }
    }

    public void stopLoading() {
        handler.removeCallbacks(loaded);
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    public void show() {
        if (!ready) {
            return;
        }
        ready = false;
        if (listener != null) {
            listener.onPresentScreen(this);
        }
        handler.post(dismissed);
    }
}
