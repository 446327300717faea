// Stand-in for the ad SDK's mediation manager of a loaded ad: ready until destroyed; the stand-in
// ad earns nothing, so its eCPM is 0.
package com.bytedance.sdk.openadsdk.mediation.manager;

public class MediationBaseManager {
    private boolean destroyed;

    public boolean isReady() {
        return !destroyed;
    }

    public MediationAdEcpmInfo getShowEcpm() {
        return new MediationAdEcpmInfo();
    }

    public void destroy() {
        destroyed = true;
    }

    public static class MediationAdEcpmInfo {
        public String getEcpm() {
            return "0";
        }
    }
}
