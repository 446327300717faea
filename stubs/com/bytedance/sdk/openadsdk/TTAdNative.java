// Stand-in for the ad SDK's loader: every load delivers one plain ad through the load and the
// cached callbacks, on the main thread.
package com.bytedance.sdk.openadsdk;

import android.os.Handler;
import android.os.Looper;

public class TTAdNative {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * This stub ignores the slot and never calls onError, unlike the real SDK, which loads the
     * slot's code id and reports failures.
     */
    public void loadRewardVideoAd(AdSlot adSlot, RewardVideoAdListener listener) {
        TTRewardVideoAd ad = new TTRewardVideoAd();
        mainHandler.post(() -> listener.onRewardVideoAdLoad(ad));
        mainHandler.post(() -> listener.onRewardVideoCached(ad));
    }

    public void loadFullScreenVideoAd(AdSlot adSlot, FullScreenVideoAdListener listener) {
        TTFullScreenVideoAd ad = new TTFullScreenVideoAd();
        mainHandler.post(() -> listener.onFullScreenVideoAdLoad(ad));
        mainHandler.post(() -> listener.onFullScreenVideoCached(ad));
    }

    public interface RewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoAdLoad(TTRewardVideoAd ad);

        void onRewardVideoCached();

        void onRewardVideoCached(TTRewardVideoAd ad);
    }

    public interface FullScreenVideoAdListener {
        void onError(int code, String message);

        void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad);

        void onFullScreenVideoCached();

        void onFullScreenVideoCached(TTFullScreenVideoAd ad);
    }
}
