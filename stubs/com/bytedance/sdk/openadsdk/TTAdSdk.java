// Stand-in for the ad SDK's entry point: it reports the SDK started, as the ad plugin outside this
// code starts the real one.
package com.bytedance.sdk.openadsdk;

public final class TTAdSdk {
    private static final TTAdManager AD_MANAGER = new TTAdManager();

    public static boolean isSdkReady() {
        return true;
    }

    public static boolean isInitSuccess() {
        return true;
    }

    public static TTAdManager getAdManager() {
        return AD_MANAGER;
    }
}
